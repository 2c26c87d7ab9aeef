/*
 * Keeps the sync configuration in the app database: data entities (apps and services, each with a
 * support mode per data type), sync directions (one per data type), and source and destination
 * links between them. initializeDataEntities seeds or tops up the entity rows, then
 * initializeSyncDirections the directions; preference flags decide which path each takes. Query
 * helpers tell whether an entity is a source or destination of a direction. Editing helpers
 * rewrite a direction's links and prune any direction left with one side. Many one-line aliases at
 * the end forward to these under the names callers use.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.db.DataEntity
import app.health.db.SyncDirectionDestinationsRef
import app.health.db.SyncDirection
import app.health.db.SyncDirectionSourcesRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.HSDatabase
import nl.tornebex.healthsync.R

/**
 * Has no instance members. All logic lives in the companion object, which keeps its state in
 * HSDatabase and the default shared preferences.
 */
class SyncSettings {

    companion object {

        // Runs the suspending work for the given context in a coroutine
        fun launchWithContext(context: Context) {
            // Launches on Dispatchers.IO in a new scope that nothing cancels, so the database work
            // runs off the caller's thread and this method returns before the work finishes.
            CoroutineScope(Dispatchers.IO).launch {
                initialize(context)
            }
        }

        /**
         * Entities must come before directions, because initializeDataEntities reads the
         * already_converted_old_sync_directions flag that initializeSyncDirections sets. On a
         * fresh install the reverse order would set the flag first. The entity step would then
         * insert only its top-up rows and never the first twelve, such as samsung_health and
         * google_fit.
         */
        private suspend fun initialize(context: Context) {
            initializeDataEntities(context)
            initializeSyncDirections(context)
        }

        /**
         * True when the entity is linked to the direction on either side: as a source through
         * sourceDao.find, or as a destination through destinationDao.getEntry. Every alias in the
         * first forwarder group below, and so every destination check in MedmSync, relies on this.
         */
        fun isSource(context: Context, syncDirectionName: String, dataSource: String): Boolean {

            val database = HSDatabase.getDatabase(context)
            val sourceDao = database.syncSourceDao()
            val destinationDao = database.syncDestinationDao()

            val sourceRef = sourceDao.find(syncDirectionName, dataSource)
            val destinationRef = destinationDao.getEntry(syncDirectionName, dataSource)

            return sourceRef != null || destinationRef != null
        }

        /**
         * True only when every source link of every direction names syncFrom, and false when there
         * are no source links at all. Example: links garmin, garmin give true; links garmin, oura
         * give false, and once false the loop never turns back to true.
         */
        fun isOnlySource(context: Context, syncFrom: String): Boolean {

            val database = HSDatabase.getDatabase(context)
            val sourceDao = database.syncSourceDao()

            val sourceRefs = sourceDao.listAll()
            if (sourceRefs.isEmpty()) {
                return false
            }

            var onlySyncFromDataEntity = true
            for (sourceRef in sourceRefs) {
                if (onlySyncFromDataEntity && sourceRef.entityName == syncFrom) {
                    onlySyncFromDataEntity = true
                } else {
                    onlySyncFromDataEntity = false
                }
            }
            return onlySyncFromDataEntity
        }

        /**
         * Same rule over the destination links: true only if every one names dataDestination, and
         * false when there are none.
         */
        fun isOnlyDestination(context: Context, dataDestination: String): Boolean {
            val database = HSDatabase.getDatabase(context)
            val destinationDao = database.syncDestinationDao()

            val destinationRefs = destinationDao.listAll()
            if (destinationRefs.isEmpty()) {
                return false
            }

            var onlySyncToDataEntity = true
            for (destinationRef in destinationRefs) {
                if (onlySyncToDataEntity && destinationRef.entityName == dataDestination) {
                    onlySyncToDataEntity = true
                } else {
                    onlySyncToDataEntity = false
                }
            }
            return onlySyncToDataEntity
        }

        /**
         * True when the direction has neither sources nor destinations. A direction with exactly
         * one side filled is logged, and the result is false in that case.
         */
        fun isUndefined(context: Context, syncDirectionName: String): Boolean {
            val database = HSDatabase.getDatabase(context)

            val sourceDao = database.syncSourceDao()
            val destinationDao = database.syncDestinationDao()

            val sourceRefs = sourceDao.findAll(syncDirectionName)

            val destinationRefs = destinationDao.getEntries(syncDirectionName)

            val undefinedSyncFroms = sourceRefs.isEmpty()
            val undefinedStores = destinationRefs.isEmpty()

            if (undefinedSyncFroms xor undefinedStores) {
                Utilities.writeLog(context, "strange situation: sources undefined: " + undefinedSyncFroms + " destinations undefined: " + undefinedStores + " sync direction: " + syncDirectionName)
            }

            return undefinedSyncFroms && undefinedStores
        }

        /**
         * Looks at the destinations, not the sources, of the direction. True only when there is
         * exactly one destination and it is dataDestination.
         */
        fun isOnlySyncFrom(context: Context, syncDirectionName: String, dataDestination: String): Boolean {

            val syncDestinations = getSyncDestinations(context, syncDirectionName)
            if (syncDestinations.isEmpty() || syncDestinations.size > 1) {
                return false
            }

            return (syncDestinations.get(0).entityName == dataDestination)
        }

        fun isOnlySourceForSyncDirection(context: Context, syncDirectionName: String, syncFrom: String): Boolean {

            HSDatabase.getDatabase(context).syncSourceDao().listAll()
            // True only when the direction has exactly one source and that source is syncFrom; two
            // sources give false even if one of them matches.
            val syncFroms = getSyncFroms(context, syncDirectionName)
            if (syncFroms.isEmpty() || syncFroms.size > 1) {
                return false
            }

            return (syncFroms.get(0).entityName == syncFrom)
        }

        /**
         * True when the direction has no sources, which includes a direction that does not exist.
         */
        fun hasNoSyncFrom(context: Context, syncDirectionName: String): Boolean {
            val syncFroms = getSyncFroms(context, syncDirectionName)
            return syncFroms.isEmpty()
        }

        // number of sync directions that use the data item as a source
        fun getSourceCount(context: Context, dataItem: String): Int {
            return HSDatabase.getDatabase(context).syncSourceDao().findByEntity(dataItem).size
        }

        /**
         * Makes sure each known entity has a row. Before migration with an empty table, it inserts
         * all thirty rows. In every other case it inserts only those of its eighteen later
         * entities that are missing, looking each one up by name. Rows already present are never
         * changed here; the update helpers further down change modes. The method only reads the
         * migration flag; initializeSyncDirections sets it.
         */
        fun initializeDataEntities(context: Context) {

            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            val alreadyMigrated = settings.getBoolean(context.getString(R.string.already_converted_old_sync_directions), false)
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()

            if (!alreadyMigrated) {
                val oldDataEntities = dataEntityDao.getAllEntries()
                if (oldDataEntities.isEmpty()) {
                    // Thirty rows are built below, one per entity name, each with fourteen mode
                    // values after the name. hasReadSupport treats modes 1 and 2 as readable, and
                    // copySyncDirectionSettings treats 2 and 3 as writable.
                    Utilities.writeLog(context, "data entitities not present, creating")

                    // only create data entities if there were none before

                    // supported data type mode values:
                    // 0 -> no access
                    // 1 -> read support only
                    // 2 -> read and write support
                    // 3 -> write support only

                    val samsungHStore = DataEntity(
                        "samsung_health",
                        1,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        0,
                        0
                    )

                    // Eleven read-and-write columns, a 1 in the twelfth and 0 in the last two. It
                    // matches the samsung_health row above except in the first and twelfth
                    // columns, where the 1 and 2 are swapped.
                    val gFitStore = DataEntity(
                        "google_fit",
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        1,
                        0,
                        0
                    )

                    // Read only in the first six columns and the tenth, read and write in the
                    // seventh to ninth, no access in the last four.
                    // updateHealthDataTypeAccessForHH and
                    // updateHuaweiHealthDataTypeAccessWithWeight change some of these later.
                    val hHealthStore = DataEntity(
                        "huawei_health",
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        2,
                        2,
                        2,
                        1,
                        0,
                        0,
                        0,
                        0
                    )

                    // Uses all three nonzero readable or writable modes: 2 in six columns, 1 in
                    // four, and 0 in the third, fourth, eighth and ninth.
                    val fitbitStore = DataEntity(
                        "fitbit",
                        2,
                        2,
                        0,
                        0,
                        2,
                        1,
                        2,
                        0,
                        0,
                        1,
                        2,
                        2,
                        1,
                        1
                    )

                    // Only 0s and 1s, so this seed makes garmin readable and never writable. The
                    // ninth, eleventh and twelfth columns are 0; removeGarminNutritionAccess sets
                    // another field to 0 later.
                    val garminStore = DataEntity(
                        "garmin",
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        0,
                        1,
                        0,
                        0,
                        1,
                        1
                    )

                    // Read only in seven columns and no access in the rest;
                    // fixWithingsBloodSugarAccess later sets the blood sugar field to 0.
                    val withingStore = DataEntity(
                        "withings",
                        1,
                        1,
                        0,
                        0,
                        1,
                        1,
                        1,
                        1,
                        0,
                        1,
                        0,
                        0,
                        0,
                        0
                    )

                    // Read only in the first, fourth, fifth and seventh columns, nothing
                    // elsewhere.
                    val inbodyStore = DataEntity(
                        "inbody",
                        1,
                        0,
                        0,
                        1,
                        1,
                        0,
                        1,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // Read only in the first six and the last two columns.
                    val ouraStore = DataEntity(
                        "oura",
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        1,
                        1
                    )

                    // Read only in the first seven columns, no access in the other seven.
                    val polarStore = DataEntity(
                        "polar",
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        1,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // Read and write only in the second column, read only in the first, fifth,
                    // sixth and tenth.
                    val suuntoStore = DataEntity(
                        "suunto",
                        1,
                        2,
                        0,
                        0,
                        1,
                        1,
                        0,
                        0,
                        0,
                        1,
                        0,
                        0,
                        0,
                        0
                    )

                    // Write only in the seventh column and read only in the twelfth; no access
                    // anywhere else.
                    val fatSecretStore = DataEntity(
                        "fat_secret",
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        3,
                        0,
                        0,
                        0,
                        0,
                        1,
                        0,
                        0
                    )

                    // Read and write in the second column, write only in the third and seventh.
                    val stravaStore = DataEntity(
                        "strava",
                        0,
                        2,
                        3,
                        0,
                        0,
                        0,
                        3,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // Write only in the second and third columns, read and write in the seventh;
                    // it matches strava except that those two modes are swapped in the second and
                    // seventh columns.
                    val smashrunStore = DataEntity(
                        "smashrun",
                        0,
                        3,
                        3,
                        0,
                        0,
                        0,
                        2,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // A single read-and-write column, the ninth.
                    val diabetesMStore = DataEntity(
                        "diabetesm",
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        2,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // Write only in columns two to eight and nothing readable, so under
                    // hasReadSupport it can only serve as a destination.
                    val runAlyzeStore = DataEntity(
                        "runalyze",
                        0,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // add as export target only
                    val googleDriveStore =
                        DataEntity(
                            "google_drive",
                            3,
                            3,
                            3,
                            0,
                            0,
                            3,
                            3,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0
                        )

                    // add as export target only
                    val huaweiDriveStore =
                        DataEntity(
                            "huawei_drive",
                            3,
                            3,
                            3,
                            0,
                            0,
                            3,
                            3,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0
                        )

                    // Read only in the first, third and fifth columns, read and write in the
                    // second.
                    val corosStore = DataEntity(
                        "coros",
                        1,
                        2,
                        1,
                        0,
                        1,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // A single read-and-write column, the first.
                    val schrittmeisterStore = DataEntity(
                        "schrittmeister",
                        2,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // Write only in the second and third columns.
                    val underArmourStore = DataEntity(
                        "underarmour",
                        0,
                        3,
                        3,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // The only row with read and write access in all fourteen columns.
                    val healthConnectStore = DataEntity(
                        "health_connect",
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2
                    )

                    // Write only in the first and sixth columns.
                    val moveMeStore = DataEntity(
                        "move-me",
                        3,
                        0,
                        0,
                        0,
                        0,
                        3,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // 0 in the first, eleventh, twelfth and fourteenth columns and 2 elsewhere.
                    // MedmSync looks this row up by the name med_m in its source checks, so the
                    // name has to stay exactly as it is.
                    val medMStore = DataEntity(
                        "med_m",
                        0,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        2,
                        0,
                        0,
                        2,
                        0
                    )

                    // Read and write in the second and third columns only.
                    val wahooStore = DataEntity(
                        "wahoo",
                        0,
                        2,
                        2,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // A single read-only column, the ninth, the same column in which the diabetesm
                    // row has read and write access.
                    val dexcomStore = DataEntity(
                        "dexcom",
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        1,
                        0,
                        0,
                        0,
                        0,
                        0
                    )

                    // Readable only in the second and third columns, write only in ten more, and
                    // no access in the last one.
                    val intervalsIcuStore = DataEntity(
                        "intervals_icu",
                        3,
                        2,
                        2,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        0
                    )

                    // Write only in all fourteen columns, so this entity can never be a source by
                    // hasReadSupport.
                    val survOnMdStore = DataEntity(
                        "SURVONMD",
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3
                    )

                    // Write only in the first seven columns and the tenth.
                    val selfloopsStore = DataEntity(
                        "Selfloops",
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        0,
                        0,
                        3,
                        0,
                        0,
                        0,
                        0
                    )

                    // Write only everywhere except the eleventh column.
                    val coachWattsStore = DataEntity(
                        "CoachWatts",
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        0,
                        3,
                        3,
                        3
                    )


                    // Write only in the first seven columns and the eleventh and twelfth.
                    val trainItAllStore = DataEntity(
                        "TrainItAll",
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        3,
                        0,
                        0,
                        0,
                        3,
                        3,
                        0,
                        0
                    )

                    // Reached only with an empty table, so none of these names exists yet when
                    // inserted.
                    dataEntityDao.insert(samsungHStore)
                    dataEntityDao.insert(gFitStore)
                    dataEntityDao.insert(hHealthStore)
                    dataEntityDao.insert(fitbitStore)
                    dataEntityDao.insert(garminStore)
                    dataEntityDao.insert(withingStore)
                    dataEntityDao.insert(inbodyStore)
                    dataEntityDao.insert(ouraStore)
                    dataEntityDao.insert(polarStore)
                    dataEntityDao.insert(suuntoStore)
                    dataEntityDao.insert(fatSecretStore)
                    dataEntityDao.insert(stravaStore)
                    dataEntityDao.insert(smashrunStore)
                    dataEntityDao.insert(diabetesMStore)
                    dataEntityDao.insert(runAlyzeStore)
                    dataEntityDao.insert(googleDriveStore)
                    dataEntityDao.insert(huaweiDriveStore)
                    dataEntityDao.insert(corosStore)
                    dataEntityDao.insert(schrittmeisterStore)
                    dataEntityDao.insert(underArmourStore)
                    dataEntityDao.insert(healthConnectStore)
                    dataEntityDao.insert(moveMeStore)
                    dataEntityDao.insert(medMStore)
                    dataEntityDao.insert(wahooStore)
                    dataEntityDao.insert(dexcomStore)
                    dataEntityDao.insert(intervalsIcuStore)
                    dataEntityDao.insert(survOnMdStore)
                    dataEntityDao.insert(selfloopsStore)
                    dataEntityDao.insert(coachWattsStore)
                    dataEntityDao.insert(trainItAllStore)

                } else {

                    // in case the store details have not yet been saved
                    if (dataEntityDao.findByName("smashrun") == null) {
                        // Table not empty but not yet migrated: each later entity is added only if
                        // its name is missing, with the same values as its first-run row, so a
                        // fresh install and a topped-up one end with identical rows.
                        Utilities.writeLog(context, "add Smashrun")
                        val smashrunStore = DataEntity(
                            "smashrun",
                            0,
                            3,
                            3,
                            0,
                            0,
                            0,
                            2,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                        )
                        dataEntityDao.insert(smashrunStore)
                    }

                    // Each check is one findByName query, so this branch makes up to eighteen
                    // lookups and at most eighteen inserts.
                    if (dataEntityDao.findByName("diabetesm") == null) {
                        Utilities.writeLog(context, "add Diabetes:M")
                        val diabetesMStore = DataEntity(
                            "diabetesm",
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            2,
                            0,
                            0,
                            0,
                            0,
                            0
                        )
                        dataEntityDao.insert(diabetesMStore)
                    }

                    if (dataEntityDao.findByName("runalyze") == null) {
                        Utilities.writeLog(context, "add Runalyze")
                        val runAlyzeStore = DataEntity(
                            "runalyze",
                            0,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                        )
                        dataEntityDao.insert(runAlyzeStore)
                    }

                    // in case the store details have not yet been saved
                    if (dataEntityDao.findByName("google_drive") == null) {
                        Utilities.writeLog(context, "add Google Drive")
                        val googleDriveStore = DataEntity(
                            "google_drive",
                            3,
                            3,
                            3,
                            0,
                            0,
                            3,
                            3,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0
                        )
                        dataEntityDao.insert(googleDriveStore)
                    }

                    if (dataEntityDao.findByName("huawei_drive") == null) {
                        Utilities.writeLog(context, "add Huawei Drive")
                        val huaweiDriveStore = DataEntity(
                            "huawei_drive",
                            3,
                            3,
                            3,
                            0,
                            0,
                            3,
                            3,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0
                        )
                        dataEntityDao.insert(huaweiDriveStore)
                    }

                    if (dataEntityDao.findByName("coros") == null) {
                        Utilities.writeLog(context, "add Coros")
                        val corosStore = DataEntity(
                            "coros",
                            1,
                            2,
                            1,
                            0,
                            1,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                        )

                        dataEntityDao.insert(corosStore)
                    }

                    if (dataEntityDao.findByName("schrittmeister") == null) {
                        Utilities.writeLog(context, "add Schrittmeister")
                        val schrittmeisterStore =
                            DataEntity(
                                "schrittmeister",
                                2,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0
                        )

                        dataEntityDao.insert(schrittmeisterStore)
                    }

                    if (dataEntityDao.findByName("underarmour") == null) {
                        Utilities.writeLog(context, "add UnderArmour")
                        val underArmourStore = DataEntity(
                                "underarmour",
                                0,
                                3,
                                3,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0
                        )

                        dataEntityDao.insert(underArmourStore)
                    }

                    // health_connect gets full read and write access here, just as in the
                    // first-run seed.
                    if (dataEntityDao.findByName("health_connect") == null) {
                        Utilities.writeLog(context, "add Health Connect")
                        val healthConnectStore =
                            DataEntity(
                                "health_connect",
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2
                        )

                        dataEntityDao.insert(healthConnectStore)
                    }

                    if (dataEntityDao.findByName("move-me") == null) {
                        Utilities.writeLog(context, "add Move-Me")
                        val moveMeStore =
                            DataEntity(
                                "move-me",
                                3,
                                0,
                                0,
                                0,
                                0,
                                3,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0
                        )

                        dataEntityDao.insert(moveMeStore)
                    }

                    // Added here as well, so a table created without med_m gains it on the next
                    // initialisation.
                    if (dataEntityDao.findByName("med_m") == null) {
                        Utilities.writeLog(context, "add MedM")
                        val medMStore = DataEntity(
                                "med_m",
                                0,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                2,
                                0,
                                0,
                                2,
                                0
                        )
                        dataEntityDao.insert(medMStore)
                    }

                    if (dataEntityDao.findByName("wahoo") == null) {
                        Utilities.writeLog(context, "add Wahoo")
                        val wahooStore = DataEntity(
                                "wahoo",
                                0,
                                2,
                                2,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0
                        )

                        dataEntityDao.insert(wahooStore)
                    }

                    if (dataEntityDao.findByName("dexcom") == null) {
                        Utilities.writeLog(context, "add Dexcom")
                        val dexcomStore = DataEntity(
                                "dexcom",
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                1,
                                0,
                                0,
                                0,
                                0,
                                0
                        )

                        dataEntityDao.insert(dexcomStore)
                    }

                    if (dataEntityDao.findByName("intervals_icu") == null) {
                        Utilities.writeLog(context, "add Intervals.icu")
                        val intervalsIcuStore = DataEntity(
                                "intervals_icu",
                                3,
                                2,
                                2,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                0
                        )
                        dataEntityDao.insert(intervalsIcuStore)
                    }

                    // Write only in every column, as in the first-run row.
                    if (dataEntityDao.findByName("SURVONMD") == null) {
                        Utilities.writeLog(context, "add SurvonMD")
                        val survOnMdStore = DataEntity(
                                "SURVONMD",
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3
                        )

                        dataEntityDao.insert(survOnMdStore)
                    }

                    if (dataEntityDao.findByName("Selfloops") == null) {
                        Utilities.writeLog(context, "add Selfloops")
                        val selfloopsStore = DataEntity(
                                "Selfloops",
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                0,
                                0,
                                3,
                                0,
                                0,
                                0,
                                0
                        )

                        dataEntityDao.insert(selfloopsStore)
                    }

                    if (dataEntityDao.findByName("CoachWatts") == null) {
                        Utilities.writeLog(context, "add Coach Watts")
                        val coachWattsStore = DataEntity(
                                "CoachWatts",
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                0,
                                3,
                                3,
                                3
                        )

                        dataEntityDao.insert(coachWattsStore)
                    }

                    if (dataEntityDao.findByName("TrainItAll") == null) {
                        Utilities.writeLog(context, "add TrainItAll")
                        val trainItAllStore = DataEntity(
                                "TrainItAll",
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                3,
                                0,
                                0,
                                0,
                                3,
                                3,
                                0,
                                0
                        )

                        dataEntityDao.insert(trainItAllStore)
                    }
                }
            } else {
                // After migration the same eighteen checks run on every initialisation. This else
                // repeats the branch above entry for entry, so a new entity must be added here,
                // there and to the first-run list to exist in every case.
                if (dataEntityDao.findByName("smashrun") == null) {
                    Utilities.writeLog(context, "add Smashrun")
                    val smashrunStore = DataEntity(
                            "smashrun",
                            0,
                            3,
                            3,
                            0,
                            0,
                            0,
                            2,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(smashrunStore)
                }

                if (dataEntityDao.findByName("diabetesm") == null) {
                    Utilities.writeLog(context, "add Diabetes:M")
                    val diabetesMStore = DataEntity(
                            "diabetesm",
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            2,
                            0,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(diabetesMStore)
                }

                if (dataEntityDao.findByName("runalyze") == null) {
                    Utilities.writeLog(context, "add Runalyze")
                    val runAlyzeStore = DataEntity(
                            "runalyze",
                            0,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(runAlyzeStore)
                }

                if (dataEntityDao.findByName("google_drive") == null) {
                    Utilities.writeLog(context, "add Google Drive")
                    val googleDriveStore = DataEntity(
                            "google_drive",
                            3,
                            3,
                            3,
                            0,
                            0,
                            3,
                            3,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(googleDriveStore)
                }

                if (dataEntityDao.findByName("huawei_drive") == null) {
                    Utilities.writeLog(context, "add Huawei Drive")
                    val huaweiDriveStore = DataEntity(
                            "huawei_drive",
                            3,
                            3,
                            3,
                            0,
                            0,
                            3,
                            3,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(huaweiDriveStore)
                }

                if (dataEntityDao.findByName("coros") == null) {
                    Utilities.writeLog(context, "add Coros")
                    val corosStore = DataEntity(
                            "coros",
                            1,
                            2,
                            1,
                            0,
                            1,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(corosStore)
                }

                if (dataEntityDao.findByName("schrittmeister") == null) {
                    Utilities.writeLog(context, "add Schrittmeister")
                    val schrittmeisterStore = DataEntity(
                            "schrittmeister",
                            2,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(schrittmeisterStore)
                }

                if (dataEntityDao.findByName("underarmour") == null) {
                    Utilities.writeLog(context, "add UnderArmour")
                    val underArmourStore = DataEntity(
                            "underarmour",
                            0,
                            3,
                            3,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(underArmourStore)
                }

                if (dataEntityDao.findByName("health_connect") == null) {
                    Utilities.writeLog(context, "add Health Connect")
                    val healthConnectStore = DataEntity(
                            "health_connect",
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2
                    )
                    dataEntityDao.insert(healthConnectStore)
                }

                if (dataEntityDao.findByName("move-me") == null) {
                    Utilities.writeLog(context, "add Move-Me")
                    val moveMeStore = DataEntity(
                            "move-me",
                            3,
                            0,
                            0,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    )
                    dataEntityDao.insert(moveMeStore)
                }

                if (dataEntityDao.findByName("med_m") == null) {
                    Utilities.writeLog(context, "add MedM")
                    val medMStore = DataEntity(
                            "med_m",
                            0,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            2,
                            0,
                            0,
                            2,
                            0
                    )
                    dataEntityDao.insert(medMStore)
                }

                if (dataEntityDao.findByName("wahoo") == null) {
                    Utilities.writeLog(context, "add Wahoo")
                    val wahooStore = DataEntity(
                            "wahoo",
                            0,
                            2,
                            2,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    )

                    dataEntityDao.insert(wahooStore)
                }

                if (dataEntityDao.findByName("dexcom") == null) {
                    Utilities.writeLog(context, "add Dexcom")
                    val dexcomStore = DataEntity(
                            "dexcom",
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            1,
                            0,
                            0,
                            0,
                            0,
                            0
                    )

                    dataEntityDao.insert(dexcomStore)
                }

                if (dataEntityDao.findByName("intervals_icu") == null) {
                    Utilities.writeLog(context, "add Intervals.icu")
                    val intervalsIcuStore = DataEntity(
                            "intervals_icu",
                            3,
                            2,
                            2,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            0
                    )

                    dataEntityDao.insert(intervalsIcuStore)
                }

                if (dataEntityDao.findByName("SURVONMD") == null) {
                    Utilities.writeLog(context, "add SurvonMD")
                    val survOnMdStore = DataEntity(
                            "SURVONMD",
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3
                    )

                    dataEntityDao.insert(survOnMdStore)
                }

                if (dataEntityDao.findByName("Selfloops") == null) {
                    Utilities.writeLog(context, "add Selfloops")
                    val selfloopsStore = DataEntity(
                            "Selfloops",
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            0,
                            0,
                            3,
                            0,
                            0,
                            0,
                            0
                    )

                    dataEntityDao.insert(selfloopsStore)
                }

                if (dataEntityDao.findByName("CoachWatts") == null) {
                    Utilities.writeLog(context, "add Coach Watts")
                    val coachWattsStore = DataEntity(
                            "CoachWatts",
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            0,
                            3,
                            3,
                            3
                    )

                    dataEntityDao.insert(coachWattsStore)
                }

                if (dataEntityDao.findByName("TrainItAll") == null) {
                    Utilities.writeLog(context, "add TrainItAll")
                    val trainItAllStore = DataEntity(
                            "TrainItAll",
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            3,
                            0,
                            0,
                            0,
                            3,
                            3,
                            0,
                            0
                    )

                    dataEntityDao.insert(trainItAllStore)
                }
            }
        }

        /**
         * Creates the sync direction rows. Before migration it inserts the fourteen directions
         * when none exist, then sets the migration flag and the three already_added flags whether
         * or not it inserted anything. After migration it adds whichever of respiration, hc_export
         * and temperature is missing, but only when fewer than fourteen directions exist. The
         * already_added flags are written here but not read by this method.
         */
        fun initializeSyncDirections(context: Context) {

            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = settings.edit()

            val alreadyMigrated = settings.getBoolean(context.getString(R.string.already_converted_old_sync_directions), false)

            val database = HSDatabase.getDatabase(context)

            if (!alreadyMigrated) {
                val syncDirectionDao = database.syncDirectionDao()
                val configurations = syncDirectionDao.getAll()

                // When the table already has rows, nothing is inserted on this path. The flag is
                // still set, so the next call takes the else branch and tops up missing
                // directions.
                if (configurations.isEmpty()) {
                    Utilities.writeLog(context, "sync directions not present, creating")

                    // Fourteen directions, the count the else branch compares against.
                    syncDirectionDao.insert(
                        SyncDirection("initialization_sync_direction"),
                        SyncDirection("steps_sync_direction"),
                        SyncDirection("activities_sync_direction"),
                        SyncDirection("sleep_sync_direction"),
                        SyncDirection("heart_rate_sync_direction"),
                        SyncDirection("weight_sync_direction"),
                        SyncDirection("blood_pressure_sync_direction"),
                        SyncDirection("blood_sugar_sync_direction"),
                        SyncDirection("oxygen_saturation_sync_direction"),
                        SyncDirection("nutrition_sync_direction"),
                        SyncDirection("water_sync_direction"),
                        SyncDirection("respiration_sync_direction"),
                        SyncDirection("temperature_sync_direction"),
                        SyncDirection("hc_export_sync_direction")
                    )
                }

                // Marks migration as done; from now on initializeDataEntities also takes its
                // top-up path.
                editor.putBoolean(context.getString(R.string.already_converted_old_sync_directions), true)
                // the sync directions added below are already part of the initial set
                editor.putBoolean(context.getString(R.string.already_added_respiration_sync_direction), true)
                editor.putBoolean(context.getString(R.string.already_added_temperature_sync_direction), true)
                editor.putBoolean(context.getString(R.string.already_added_hc_export_sync_direction), true)
                editor.commit()

            } else {
                // add sync directions that are missing from an earlier configuration
                val syncDirectionDao = database.syncDirectionDao()
                val allSyncDirections = syncDirectionDao.getAll()

                // 14 is the number inserted above; with all fourteen present, the three lookups
                // are skipped.
                if (allSyncDirections.size < 14) {
                    // Each of the three directions is looked up and inserted on its own, so any
                    // subset of them can be missing and be added.
                    if (syncDirectionDao.find("respiration_sync_direction") == null) {
                        val updatedSyncDirectionDao = HSDatabase.getDatabase(context).syncDirectionDao()

                        Utilities.writeLog(context, "adding respiration sync configuration")
                        updatedSyncDirectionDao.insert(SyncDirection("respiration_sync_direction"))
                        editor.putBoolean(context.getString(R.string.already_added_respiration_sync_direction), true)
                        editor.commit()
                    }

                    if (syncDirectionDao.find("hc_export_sync_direction") == null) {
                        val updatedSyncDirectionDao = HSDatabase.getDatabase(context).syncDirectionDao()
                        val updatedSyncDirections = updatedSyncDirectionDao.getAll()

                        Utilities.writeLog(context, "adding hc export sync configuration")
                        updatedSyncDirectionDao.insert(SyncDirection("hc_export_sync_direction"))
                        editor.putBoolean(context.getString(R.string.already_added_hc_export_sync_direction), true)
                        editor.commit()
                    }

                    if (syncDirectionDao.find("temperature_sync_direction") == null) {
                        val updatedSyncDirectionDao = HSDatabase.getDatabase(context).syncDirectionDao()
                        val updatedSyncDirections = updatedSyncDirectionDao.getAll()

                        Utilities.writeLog(context, "adding temperature sync configuration")
                        updatedSyncDirectionDao.insert(SyncDirection("temperature_sync_direction"))
                        editor.putBoolean(context.getString(R.string.already_added_temperature_sync_direction), true)
                        editor.commit()
                    }
                }
            }
        }


        /**
         * Sets oxygen saturation to write only (3) on both drive rows. Both rows must exist; !!
         * throws NullPointerException otherwise, so this has to run after initializeDataEntities.
         */
        fun updateOsWriteSupportDrive(context: Context) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()

            val huaweiDriveStore = dataEntityDao.findByName("huawei_drive")!!
            huaweiDriveStore.supportedOxygenSaturationMode = 3
            dataEntityDao.update(huaweiDriveStore)

            val googleDriveStore = dataEntityDao.findByName("google_drive")!!
            googleDriveStore.supportedOxygenSaturationMode = 3
            dataEntityDao.update(googleDriveStore)

            Utilities.writeLog(context, "update os write support for hdrive and gdrive")
        }


        /**
         * The same for heart rate: write only on both drive rows, and both rows must exist.
         */
        fun updateHrWriteSupportDrive(context: Context) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()

            val huaweiDriveStore = dataEntityDao.findByName("huawei_drive")!!
            huaweiDriveStore.supportedHeartRateMode = 3
            dataEntityDao.update(huaweiDriveStore)

            val googleDriveStore = dataEntityDao.findByName("google_drive")!!
            googleDriveStore.supportedHeartRateMode = 3
            dataEntityDao.update(googleDriveStore)

            Utilities.writeLog(context, "update hr write support for hdrive and gdrive")
        }


        /**
         * The same for weight on both drive rows.
         */
        fun updateWeightWriteSupportDrive(context: Context) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()

            val huaweiDriveStore = dataEntityDao.findByName("huawei_drive")!!
            huaweiDriveStore.supportedWeightMode = 3
            dataEntityDao.update(huaweiDriveStore)

            val googleDriveStore = dataEntityDao.findByName("google_drive")!!
            googleDriveStore.supportedWeightMode = 3
            dataEntityDao.update(googleDriveStore)

            Utilities.writeLog(context, "update weight write support for hdrive and gdrive")
        }


        /**
         * Sets the step mode to 2, read and write. An unknown name is ignored without a log line;
         * the single-field helpers below follow this pattern, except updateHrReadSupport, which
         * logs the miss.
         */
        fun updateStepsWriteSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedStepMode = 2
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update steps write support for $entity")
            }
        }


        /**
         * Nutrition becomes write only, 3.
         */
        fun updateNutritionWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedNutritionMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update nutrition write only support for $entity")
            }
        }


        /**
         * Nutrition becomes read only, 1; a row at 2 loses its write access.
         */
        fun updateNutritionReadOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedNutritionMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update nutrition readonly support for $entity")
            }
        }


        /**
         * Steps become write only, 3.
         */
        fun updateStepWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedStepMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update step write only support for $entity")
            }
        }

        /**
         * Oxygen saturation becomes write only, 3.
         */
        fun updateOxygenSaturationWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedOxygenSaturationMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update oxygen saturation write only support for $entity")
            }
        }

        /**
         * Fixed to the intervals_icu row: nutrition and water both become write only.
         */
        fun updateWaterAndNutritionSupport(context: Context) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName("intervals_icu")
            if (store != null) {
                store.supportedNutritionMode = 3
                store.supportedWaterMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update water and nutrition support for Intervals.icu")
            }
        }

        /**
         * Activities become read and write, 2.
         */
        fun updateActivityReadWriteSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedActivityMode = 2
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update activity read-write support for $entity")
            }
        }

        /**
         * Temperature becomes read and write, 2.
         */
        fun updateTemperatureWriteSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedTemperatureMode = 2
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update temperature write support for $entity")
            }
        }

        /**
         * Temperature becomes write only, 3.
         */
        fun updateTemperatureWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedTemperatureMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update temperature write only support for $entity")
            }
        }


        /**
         * Temperature becomes read only, 1.
         */
        fun updateTemperatureReadSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedTemperatureMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update temperature read support for $entity")
            }
        }


        /**
         * Activities become read only, 1.
         */
        fun updateActivityReadSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedActivityMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update activity read support for $entity")
            }
        }


        /**
         * Heart rate becomes read only, 1. Unlike the other helpers, a missing row is logged.
         */
        fun updateHrReadSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedHeartRateMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update hr read support for $entity")

            } else {
                Utilities.writeLog(context, "failed update hr read support for $entity due to null data entity")
            }
        }


        // only updates the entity when it has no heart rate read support yet
        fun updateHrReadSupportIfNotDirection(context: Context, entity: String) {
            // A row at 2 stays as it is. A row at 0 or 3 becomes 1, so a write-only row gains read
            // access and loses write access.
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null && !hasReadSupport(store, "heart_rate_sync_direction")) {
                store.supportedHeartRateMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update hr read support for $entity")
            }
        }


        /**
         * Sleep becomes write only, 3.
         */
        fun updateSleepWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedSleepMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update sleep write only support for $entity")
            }
        }


        /**
         * Sleep becomes read only, 1.
         */
        fun updateSleepReadOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedSleepMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update sleep read only support for $entity")
            }
        }


        /**
         * Respiration becomes write only, 3.
         */
        fun updateRespirationWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedRespirationMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update respiration write only support for $entity")
            }
        }


        /**
         * Respiration becomes read and write, 2.
         */
        fun updateRespirationWriteSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedRespirationMode = 2
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update respiration write support for $entity")
            }
        }

        /**
         * Respiration becomes read only, 1.
         */
        fun updateRespirationReadSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedRespirationMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update respiration read support for $entity")
            }
        }

        /**
         * Oxygen saturation becomes read only, 1.
         */
        fun updateOsReadSupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedOxygenSaturationMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update os read support for $entity")
            }
        }


        /**
         * Weight becomes write only, 3.
         */
        fun updateWeightWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedWeightMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update weight write only support for $entity")
            }
        }


        /**
         * Blood sugar becomes write only, 3.
         */
        fun updateBloodSugarWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedBloodSugarMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update blood sugar write only support for $entity")
            }
        }


        /**
         * Blood pressure becomes write only, 3.
         */
        fun updateBloodPressureWriteOnlySupport(context: Context, entity: String) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName(entity)
            if (store != null) {
                store.supportedBloodPressureMode = 3
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update blood pressure write only support for $entity")
            }
        }


        // update database entry for Huawei Health
        fun updateHealthDataTypeAccessForHH(context: Context) {
            // Gives the huawei_health row read and write for blood sugar and blood pressure and
            // read only for oxygen saturation; all other fields keep their values.
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName("huawei_health")
            if (store != null) {
                store.supportedBloodSugarMode = 2
                store.supportedBloodPressureMode = 2
                store.supportedOxygenSaturationMode = 1
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update health data type access for HH")
            }
        }


        // update database entry for Huawei Health with weight support
        fun updateHuaweiHealthDataTypeAccessWithWeight(context: Context) {
            // Read and write for blood sugar, blood pressure and weight; oxygen saturation is left
            // as it is.
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val store = dataEntityDao.findByName("huawei_health")
            if (store != null) {
                store.supportedBloodSugarMode = 2
                store.supportedBloodPressureMode = 2
                store.supportedWeightMode = 2
                dataEntityDao.update(store)

                Utilities.writeLog(context, "update 2 health data type access for HH")
            }
        }

        /**
         * Removes an entity from every direction, then prunes. A direction with no sources loses
         * its destinations, and one with sources but no destinations loses its sources. Example:
         * weight has the source garmin and only strava as destination; removing strava leaves
         * garmin with nothing to write to, so garmin is removed as a source too.
         */
        fun removeEntityFromAllSyncDirections(context: Context, entity: String) {
            val database = HSDatabase.getDatabase(context)

            val sourceDao = database.syncSourceDao()
            val destinationDao = database.syncDestinationDao()
            val syncDirectionDao = database.syncDirectionDao()

            sourceDao.rename(entity)
            // Drops every destination link that names the entity, in all directions.
            destinationDao.removeByDestination(entity)

            // check orphans
            val allSyncDirections = syncDirectionDao.getAll()
            for (syncDirection in allSyncDirections) {

                // A direction with both sides still filled is left alone.
                if (sourceDao.findAll(syncDirection.syncDirectionType).isEmpty()) {
                    destinationDao.remove(syncDirection.syncDirectionType)
                } else {
                    if (destinationDao.getEntries(syncDirection.syncDirectionType).isEmpty()) {
                        sourceDao.remove(syncDirection.syncDirectionType)
                    }
                }
            }
        }


        /**
         * Removes the entity only as a destination of this one direction, then runs the same
         * pruning over all directions. If the entity was the direction's only destination, the
         * direction's sources go as well.
         */
        fun removeEntityFromSyncDirection(context: Context, syncDirection: String, entity: String) {

            val database = HSDatabase.getDatabase(context)

            val sourceDao = database.syncSourceDao()
            val destinationDao = database.syncDestinationDao()
            val syncDirectionDao = database.syncDirectionDao()

            destinationDao.removeEntry(syncDirection, entity)

            // check orphans
            val allSyncDirections = syncDirectionDao.getAll()
            for (direction in allSyncDirections) {

                if (sourceDao.findAll(direction.syncDirectionType).isEmpty()) {
                    destinationDao.remove(direction.syncDirectionType)
                } else {

                    if (destinationDao.getEntries(direction.syncDirectionType).isEmpty()) {
                        sourceDao.remove(direction.syncDirectionType)
                    }
                }
            }
        }


        /**
         * Clears both sides of the direction and switches off its toggle preference.
         * initialization_sync_direction and hc_export_sync_direction have no branch, so for them
         * only the links are removed.
         */
        fun removeSyncDirection(context: Context, syncDirectionName: String) {
            val database = HSDatabase.getDatabase(context)
            val sourceDao = database.syncSourceDao()
            val destinationDao = database.syncDestinationDao()
            destinationDao.remove(syncDirectionName)
            sourceDao.remove(syncDirectionName)

            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = settings.edit()
            when (syncDirectionName) {
                "weight_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_weight),
                    false
                )
                "blood_pressure_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_blood_pressure),
                    false
                )
                "sleep_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_sleep),
                    false
                )
                "respiration_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_respiration),
                    false
                )
                "water_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_water),
                    false
                )
                "activities_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_exercise),
                    false
                )
                "temperature_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_temperature),
                    false
                )
                "oxygen_saturation_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_oxygen_saturation),
                    false
                )
                "blood_sugar_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_blood_sugar),
                    false
                )
                "steps_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_steps_phone),
                    false
                )
                "heart_rate_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_hr),
                    false
                )
                "nutrition_sync_direction" -> editor.putBoolean(
                    context.getString(R.string.sync_nutrition),
                    false
                )
            }
            // commit runs even when no branch matched; nothing is written in that case.
            editor.commit()
        }

        // remove nutrition access for Garmin and its nutrition sync direction
        fun removeGarminNutritionAccess(context: Context) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val garmin = dataEntityDao.findByName("garmin")
            if (garmin != null) {
                garmin.supportedNutritionMode = 0
                dataEntityDao.update(garmin)

                Utilities.writeLog(context, "removed nutrition access for G")
            }
            // Checks whether garmin is a nutrition source. If it is, the whole direction is
            // cleared, other sources and destinations included, and the nutrition toggle goes off.
            val existsGarminNutrition = isSyncDirectionEnabled(context, "nutrition_sync_direction", "garmin")
            if (existsGarminNutrition) {
                removeSyncDirection(context, "nutrition_sync_direction")
            }
        }


        // remove blood sugar access for Withings
        fun fixWithingsBloodSugarAccess(context: Context) {
            val dataEntityDao = HSDatabase.getDatabase(context).dataEntityDao()
            val withings = dataEntityDao.findByName("withings")
            // Blood sugar becomes no access, 0. Links that already use withings are not touched
            // here.
            if (withings != null) {
                withings.supportedBloodSugarMode = 0
                dataEntityDao.update(withings)

                Utilities.writeLog(context, "fixed blood sugar no access for Withings ")
            }
        }


        // initialize data entities and sync directions on a background coroutine
        fun runInBackground(context: Context) {
            // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, while
            // launchWithContext does the same work on Dispatchers.IO. Neither waits for the work
            // to complete.
            GlobalScope.launch {
                initialize(context)
            }
        }


        /**
         * True when the entity appears in any direction, as source or destination; sources are
         * scanned first, then destinations.
         */
        fun hasAnyDataItemSource(context: Context, dataItem: String): Boolean {
            val database = HSDatabase.getDatabase(context)
            val sourceDao = database.syncSourceDao()
            val destinationDao = database.syncDestinationDao()
            val sourceRefs = sourceDao.listAll()
            val destinationRefs = destinationDao.listAll()

            for (sourceRef in sourceRefs) {

                if (dataItem == sourceRef.entityName) {
                    return true
                }
            }

            for (destinationRef in destinationRefs) {

                if (dataItem == destinationRef.entityName) {
                    return true
                }
            }

            return false
        }


        /**
         * Sources only, across all directions.
         */
        fun isSourceForDataItem(context: Context, dataItem: String): Boolean {
            val database = HSDatabase.getDatabase(context)
            val sourceDao = database.syncSourceDao()
            val sourceRefs = sourceDao.listAll()

            for (sourceRef in sourceRefs) {

                if (dataItem == sourceRef.entityName) {
                    return true
                }
            }
            return false
        }


        /**
         * Destinations only, across all directions.
         */
        fun isDestinationForDataItem(context: Context, dataItem: String): Boolean {
            val database = HSDatabase.getDatabase(context)
            val destinationDao = database.syncDestinationDao()
            val destinationRefs = destinationDao.listAll()

            for (destinationRef in destinationRefs) {

                if (dataItem == destinationRef.entityName) {
                    return true
                }
            }
            return false
        }


        /**
         * Returns the direction's sources as entity rows. Only the first search result is used,
         * and a missing direction gives an empty list.
         */
        fun getSyncFroms(context: Context, syncDirectionName: String): List<DataEntity> {
            val database = HSDatabase.getDatabase(context)
            val syncDirectionWithSourcesDao = database.syncDirectionWithSourcesDao()

            val syncDirectionsWithSources = syncDirectionWithSourcesDao.search(syncDirectionName)
            if (syncDirectionsWithSources.isEmpty()) {
                return ArrayList<DataEntity>()
            }
            val syncDirectionWithSources = syncDirectionsWithSources[0]

            return syncDirectionWithSources.sources
        }

        /**
         * Same as getSyncFroms, but for the destinations.
         */
        fun getSyncDestinations(context: Context, syncDirectionName: String): List<DataEntity> {
            val database = HSDatabase.getDatabase(context)

            val syncDirectionWithDestinationsDao = database.syncDirectionWithDestinationsDao()

            val syncDirectionsWithDestinations = syncDirectionWithDestinationsDao.search(syncDirectionName)

            if (syncDirectionsWithDestinations.isEmpty()) {
                return ArrayList<DataEntity>()
            }

            val syncDirectionWithDestinations = syncDirectionsWithDestinations[0]
            return syncDirectionWithDestinations.destinations
        }

        /**
         * Each name is followed by a space, so sources garmin and oura give "garmin oura " with a
         * trailing space.
         */
        fun getSyncFromNames(context: Context, syncDirectionName: String): String {
            val syncFroms = getSyncFroms(context, syncDirectionName)
            var syncFromsString = ""
            for (source in syncFroms) {
                syncFromsString += source.entityName + " "
            }
            return syncFromsString
        }


        /**
         * Destination names in the same space-separated form as getSyncFromNames.
         */
        fun getStoresString(context: Context, syncDirectionName: String): String {

            var storeString = ""
            val stores = getSyncDestinations(context, syncDirectionName)
            for (store in stores) {
                storeString += store.entityName + " "
            }
            return storeString
        }


        /**
         * True when the entity is among the direction's sources; destinations are not looked at.
         * The row from findByName is matched with contains, so equality on DataEntity decides the
         * match.
         */
        fun isSyncDirectionEnabled(context: Context, syncDirectionName: String, dataSource: String): Boolean {

            val database = HSDatabase.getDatabase(context)
            val syncDirectionWithSourcesDao = database.syncDirectionWithSourcesDao()
            val dataEntityDao = database.dataEntityDao()
            val dataEntity = dataEntityDao.findByName(dataSource)
            val syncDirectionsWithSources = syncDirectionWithSourcesDao.search(syncDirectionName)

            if (syncDirectionsWithSources.isEmpty()) {
                return false
            }

            val syncFroms = syncDirectionsWithSources[0].sources

            return syncFroms.contains(dataEntity)
        }

        /**
         * True on the first listed entity that is a source; an empty vararg gives false.
         */
        fun isSyncDirectionEnabledForAny(context: Context, syncDirectionName: String, vararg dataSources: String): Boolean {

            val database = HSDatabase.getDatabase(context)
            val syncDirectionWithSourcesDao = database.syncDirectionWithSourcesDao()
            val dataEntityDao = database.dataEntityDao()
            val syncDirectionsWithSources = syncDirectionWithSourcesDao.search(syncDirectionName)

            if (syncDirectionsWithSources.isEmpty()) {
                return false
            }

            val syncFroms = syncDirectionsWithSources[0].sources

            for (dataSource in dataSources) {
                if (syncFroms.contains(dataEntityDao.findByName(dataSource))) {
                    return true
                }
            }
            return false
        }


        /**
         * The destination counterpart of isSyncDirectionEnabled, also matched with contains.
         */
        fun isDestinationEnabled(context: Context, syncDirectionName: String, dataSource: String): Boolean {

            val database = HSDatabase.getDatabase(context)
            val syncDirectionWithDestinationsDao = database.syncDirectionWithDestinationsDao()
            val dataEntityDao = database.dataEntityDao()
            val dataEntity = dataEntityDao.findByName(dataSource)

            val syncDirectionsWithDestinations = syncDirectionWithDestinationsDao.search(syncDirectionName)

            if (syncDirectionsWithDestinations.isEmpty()) {
                return false
            }
            return syncDirectionsWithDestinations[0].destinations.contains(dataEntity)
        }


        /**
         * Switches off the toggle of each of twelve data types in which the entity is linked.
         * Because isSource checks both sides, a link as source or as destination counts. The links
         * themselves stay; disconnect removes them afterwards. Each check is a separate database
         * query.
         */
        fun disableSyncPreferences(context: Context, entity: String) {
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = settings.edit()

            if (isSource(context, "steps_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_steps_phone), false)
            }

            if (isSource(context, "activities_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_exercise), false)
            }

            if (isSource(context, "sleep_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_sleep), false)
            }

            if (isSource(context, "heart_rate_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_hr), false)
            }

            if (isSource(context, "weight_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_weight), false)
            }

            if (isSource(context, "blood_pressure_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_blood_pressure), false)
            }

            if (isSource(context, "blood_sugar_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_blood_sugar), false)
            }

            if (isSource(context, "oxygen_saturation_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_oxygen_saturation), false)
            }

            if (isSource(context, "respiration_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_respiration), false)
            }

            if (isSource(context, "temperature_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_temperature), false)
            }

            if (isSource(context, "nutrition_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_nutrition), false)
            }

            if (isSource(context, "water_sync_direction", entity)) {
                editor.putBoolean(context.getString(R.string.sync_water), false)
            }

            editor.commit()
        }

        /**
         * True when the entity's mode for the direction's data type is 1 or 2. Directions without
         * a branch, such as initialization_sync_direction and hc_export_sync_direction, always
         * give false.
         */
        fun hasReadSupport(dataEntity: DataEntity, syncDirectionName: String): Boolean {

            when (syncDirectionName) {
                "weight_sync_direction" -> {

                        if (dataEntity.supportedWeightMode == 1 || dataEntity.supportedWeightMode == 2) {
                            return true
                        }
                }

                "blood_pressure_sync_direction" -> {
                        if (dataEntity.supportedBloodPressureMode == 1 || dataEntity.supportedBloodPressureMode == 2) {
                            return true
                        }
                }
                "sleep_sync_direction" -> {
                        if (dataEntity.supportedSleepMode == 1 || dataEntity.supportedSleepMode == 2) {
                            return true
                        }
                }
                "respiration_sync_direction" -> {
                        if (dataEntity.supportedRespirationMode == 1 || dataEntity.supportedRespirationMode == 2) {
                            return true
                        }
                }
                "water_sync_direction" -> {
                        if (dataEntity.supportedWaterMode == 1 || dataEntity.supportedWaterMode == 2) {
                            return true
                        }
                }
                "activities_sync_direction" -> {
                        if (dataEntity.supportedActivityMode == 1 || dataEntity.supportedActivityMode == 2) {
                            return true
                        }
                }
                "temperature_sync_direction" -> {
                        if (dataEntity.supportedTemperatureMode == 1 || dataEntity.supportedTemperatureMode == 2) {
                            return true
                        }
                }

                "oxygen_saturation_sync_direction" -> {
                        if (dataEntity.supportedOxygenSaturationMode == 1 || dataEntity.supportedOxygenSaturationMode == 2) {
                            return true
                        }
                }
                "blood_sugar_sync_direction" -> {
                        if (dataEntity.supportedBloodSugarMode == 1 || dataEntity.supportedBloodSugarMode == 2) {
                            return true
                        }
                }
                "steps_sync_direction" -> {
                        if (dataEntity.supportedStepMode == 1 || dataEntity.supportedStepMode == 2) {
                            return true
                        }
                }
                "heart_rate_sync_direction" -> {
                        if (dataEntity.supportedHeartRateMode == 1 || dataEntity.supportedHeartRateMode == 2) {
                            return true
                        }
                }
                "nutrition_sync_direction" -> {

                        if (dataEntity.supportedNutritionMode == 1 || dataEntity.supportedNutritionMode == 2) {
                            return true
                        }
                }
            }

            return false
        }

        /**
         * Replaces the direction's links. Both sides are deleted first, then written only when
         * both lists are non-empty. Example: sources [garmin] with destinations [] clears the
         * direction entirely. List entries go to the DAO as given, duplicates included.
         */
        fun saveSyncDirectionSettings(
            context: Context,
            syncDirection: String,
            sources: List<String>,
            destinations: List<String>
        ) {
            val sourceDao = HSDatabase.getDatabase(context).syncSourceDao()
            val destinationDao = HSDatabase.getDatabase(context).syncDestinationDao()

            sourceDao.remove(syncDirection)
            destinationDao.remove(syncDirection)

            if (!(sources.isEmpty() || destinations.isEmpty())) {

                for (source in sources) {
                    sourceDao.insertAll(SyncDirectionSourcesRef(syncDirection, source))
                }

                for (destination in destinations) {
                    destinationDao.saveAll(SyncDirectionDestinationsRef(syncDirection, destination))
                }
            }
        }

        /**
         * Builds a new direction from an existing one. Sources are copied as they are. Each
         * destination is kept only if its mode for the new type is 2 or 3 and it passes that
         * type's rules below. A newSyncDirection without a branch, or an existing direction
         * without destinations, leaves the destination list empty, so saveSyncDirectionSettings
         * then clears the new direction.
         */
        fun copySyncDirectionSettings(context: Context, existingSyncDirection: String, newSyncDirection: String) {

            val existingSyncFroms = getSyncFroms(context, existingSyncDirection)
            val existingSyncDestinations = getSyncDestinations(context, existingSyncDirection)
            val syncFroms = ArrayList<String>()
            val syncDestinations = ArrayList<String>()

            // Built once up front; only the temperature branch uses it.
            val healthConnectWriter = HealthConnectWriter(context)

            for (syncFrom in existingSyncFroms) {

                Utilities.writeLog(context, "copy sync configuration with source " + syncFrom + " for sync direction " + newSyncDirection)

                syncFroms.add(syncFrom.entityName)
            }

            Utilities.writeLog(context, "copy sync configuration with sync sources #" + syncFroms.size)

            for (syncDestination in existingSyncDestinations) {

                Utilities.writeLog(context, "copy sync configuration with destination " + syncDestination)

                // only destinations with write support for the data type are copied
                when (newSyncDirection) {

                    "weight_sync_direction" -> {
                            // Weight: with health_connect among the sources, google_fit and both
                            // drives are dropped. Otherwise a drive stays only when
                            // samsung_health, google_fit, withings, med_m or huawei_health is a
                            // source, and strava is always dropped. Example: sources [med_m] keep
                            // google_drive; sources [garmin] drop it.
                            if (syncDestination.supportedWeightMode == 2 || syncDestination.supportedWeightMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {
                                    // a drive folder is only kept as destination for specific sources

                                    if (syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                        if (syncFroms.contains("samsung_health") || syncFroms.contains(
                                                "google_fit"
                                            ) || syncFroms.contains(
                                                "withings"
                                            ) || syncFroms.contains("med_m") || syncFroms.contains(
                                                "huawei_health"
                                            )) {
                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    } else {

                                        if (syncDestination.entityName != "strava") {
                                            syncDestinations.add(syncDestination.entityName)

                                        }
                                    }
                                }
                            }
                        }

                    "blood_pressure_sync_direction" -> {
                            // Blood pressure drops google_fit and the drives only when
                            // health_connect is a source; otherwise every writable destination is
                            // kept.
                            if (syncDestination.supportedBloodPressureMode == 2 || syncDestination.supportedBloodPressureMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {
                                    syncDestinations.add(syncDestination.entityName)
                                }
                            }
                        }

                    "sleep_sync_direction" -> {
                            // Sleep: with health_connect as a source, google_fit and the drives
                            // are dropped. Otherwise the med_m check below comes first; after it,
                            // a health_connect destination is dropped when google_fit or fitbit is
                            // a source. Example: sources [fitbit] drop health_connect but keep the
                            // other writable destinations.
                            if (syncDestination.supportedSleepMode == 2 || syncDestination.supportedSleepMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {
                                    // nothing is copied when MedM is a source

                                    if (!syncFroms.contains("med_m")) {


                                        if (syncDestination.entityName == "health_connect") {


                                            if (syncFroms.contains("google_fit") || syncFroms.contains(
                                                    "fitbit"
                                                )) {

                                            } else {
                                                syncDestinations.add(syncDestination.entityName)
                                            }

                                        } else {

                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    }
                                }

                            }
                        }
                    "respiration_sync_direction" -> {
                            // Respiration follows the blood pressure rules.
                            if (syncDestination.supportedRespirationMode == 2 || syncDestination.supportedRespirationMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {

                                    syncDestinations.add(syncDestination.entityName)
                                }

                            }
                        }
                    "water_sync_direction" -> {
                            // Water: with health_connect as a source, google_fit and the drives
                            // are dropped; the case without that source is handled below.
                            if (syncDestination.supportedWaterMode == 2 || syncDestination.supportedWaterMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {

                                    // Health Connect is only kept as destination if Google Fit is not a source
                                    if (syncDestination.entityName == "health_connect") {

                                        if (!syncFroms.contains("google_fit")) {
                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    } else {

                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                }
                            }
                        }
                    "activities_sync_direction" -> {
                            // Activities: nothing is kept when med_m is a source, whatever the
                            // other sources are; otherwise the same rules as water apply.
                            if (syncDestination.supportedActivityMode == 3 || syncDestination.supportedActivityMode == 2) {

                                // nothing is copied when MedM is a source
                                if (!syncFroms.contains("med_m")) {

                                    if (syncFroms.contains("health_connect")) {

                                        if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                        } else {
                                            syncDestinations.add(syncDestination.entityName)
                                        }

                                    } else {

                                        // Health Connect is only kept as destination if Google Fit is not a source
                                        if (syncDestination.entityName == "health_connect") {

                                            if (!syncFroms.contains("google_fit")) {
                                                syncDestinations.add(syncDestination.entityName)
                                            }

                                        } else {

                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    }
                                }
                            }
                        }

                    "temperature_sync_direction" -> {

                            // Temperature: with health_connect as a source only the drives are
                            // dropped and google_fit is kept. A health_connect destination is then
                            // kept only when healthConnectWriter.isEnabled(2) returns true.
                            // Without that source, every writable destination is kept.
                            if (syncDestination.supportedTemperatureMode == 2 || syncDestination.supportedTemperatureMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        if (syncDestination.entityName == "health_connect") {

                                            if (healthConnectWriter.isEnabled(2)) {
                                                syncDestinations.add(syncDestination.entityName)
                                            }

                                        } else {
                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    }
                                } else {
                                    syncDestinations.add(syncDestination.entityName)
                                }
                            }
                        }

                    "oxygen_saturation_sync_direction" -> {
                            // Oxygen saturation drops both drives in every case; with
                            // health_connect as a source, google_fit goes as well.
                            if (syncDestination.supportedOxygenSaturationMode == 2 || syncDestination.supportedOxygenSaturationMode == 3) {

                                if (!syncFroms.contains("health_connect")) {

                                    // drive folders are not kept as destination
                                    if (syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }

                                } else {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                }
                            }
                        }
                    "blood_sugar_sync_direction" -> {
                            // Blood sugar follows the blood pressure rules.
                            if (syncDestination.supportedBloodSugarMode == 2 || syncDestination.supportedBloodSugarMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {
                                    syncDestinations.add(syncDestination.entityName)
                                }
                            }
                        }
                    "steps_sync_direction" -> {
                            // Steps: the usual health_connect rules, and the drives are dropped
                            // when garmin, suunto, oura, coros, withings or polar is a source.
                            // Example: sources [samsung_health] keep google_drive; sources
                            // [samsung_health, polar] drop it.
                            if (syncDestination.supportedStepMode == 3 || syncDestination.supportedStepMode == 2) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {

                                    // Health Connect is only kept as destination if Google Fit is not a source
                                    if (syncDestination.entityName == "health_connect") {

                                        if (!syncFroms.contains("google_fit")) {
                                            syncDestinations.add(syncDestination.entityName)
                                        }

                                    } else {


                                        if (syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                            // if any of these sources is also a source, do not add the drive folders as destinations
                                            if (syncFroms.contains("garmin") || syncFroms.contains(
                                                    "suunto"
                                                ) || syncFroms.contains(
                                                    "oura"
                                                ) || syncFroms.contains("coros") || syncFroms.contains(
                                                    "withings"
                                                ) || syncFroms.contains("polar")) {

                                            } else {
                                                syncDestinations.add(syncDestination.entityName)
                                            }
                                        } else {

                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    }
                                }
                            }
                        }

                    "heart_rate_sync_direction" -> {
                            // Heart rate without health_connect as a source: the drives need
                            // samsung_health, google_fit, med_m or huawei_health as a source.
                            // runalyze needs huawei_health or oura. intervals_icu needs garmin,
                            // fitbit, huawei_health or oura. All other writable destinations are
                            // kept.
                            if (syncDestination.supportedHeartRateMode == 2 || syncDestination.supportedHeartRateMode == 3) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }
                                } else {

                                    if (syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                        // drive folders are only kept as destinations for these sources
                                        if (syncFroms.contains("samsung_health") || syncFroms.contains(
                                                "google_fit"
                                            ) || syncFroms.contains(
                                                "med_m"
                                            ) || syncFroms.contains("huawei_health")) {
                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    } else {

                                        if (syncDestination.entityName == "runalyze") {

                                            if (syncFroms.contains("huawei_health") || syncFroms.contains(
                                                    "oura"
                                                )) {
                                                syncDestinations.add(syncDestination.entityName)
                                            }

                                        } else {

                                            if (syncDestination.entityName == "intervals_icu") {

                                                if (syncFroms.contains("garmin") || syncFroms.contains(
                                                        "fitbit"
                                                    ) || syncFroms.contains(
                                                        "huawei_health"
                                                    ) || syncFroms.contains(
                                                        "oura"
                                                    )) {
                                                    syncDestinations.add(syncDestination.entityName)
                                                }
                                            } else {

                                                syncDestinations.add(syncDestination.entityName)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    "nutrition_sync_direction" -> {
                            // Nutrition: a destination qualifies if its nutrition mode or its
                            // water mode is 2 or 3. With health_connect as a source, google_fit
                            // and the drives go; otherwise google_fit is dropped and the
                            // health_connect rule below applies.
                            if (syncDestination.supportedNutritionMode == 2 || syncDestination.supportedNutritionMode == 3
                                || syncDestination.supportedWaterMode == 2 || syncDestination.supportedWaterMode == 3
                            ) {

                                if (syncFroms.contains("health_connect")) {

                                    if (syncDestination.entityName == "google_fit" || syncDestination.entityName == "huawei_drive" || syncDestination.entityName == "google_drive") {

                                    } else {
                                        syncDestinations.add(syncDestination.entityName)
                                    }


                                } else {

                                    // Health Connect is only kept as destination if Fitbit or FatSecret is a source
                                    if (syncDestination.entityName == "health_connect") {

                                        if (syncFroms.contains("fat_secret") || syncFroms.contains(
                                                "fitbit"
                                            )) {
                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    } else {

                                        if (syncDestination.entityName != "google_fit") {
                                            syncDestinations.add(syncDestination.entityName)
                                        }
                                    }
                                }
                            }
                        }
                }
            }

            // Writes the copy, replacing whatever the new direction held before.
            saveSyncDirectionSettings(
                context,
                newSyncDirection,
                syncFroms,
                syncDestinations
            )
        }

        // The callers ask the questions above under these names.

        // the entity is a source or a destination of the direction
        fun hasSyncDirection(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        /**
         * These forwarders add no logic of their own, so changing isSource changes all of them,
         * including the hasSyncDirection checks MedmSync makes before each write.
         */
        fun isInvolved(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isSyncDirection(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun hasDirection(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isDirectionEnabled(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun get(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun syncDirectionIs(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun hasValue(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isSyncEnabled(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isSyncDirectionSet(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isSyncPartner(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun includesSyncDirection(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isDirectionSet(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun preferenceContains(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isDirectionPolar(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)
        fun isDirectionHealthConnect(context: Context, syncDirectionName: String, entity: String) = isSource(context, syncDirectionName, entity)

        // the entity is a source of the direction
        fun isSyncSource(context: Context, syncDirectionName: String, dataSource: String) = isSyncDirectionEnabled(context, syncDirectionName, dataSource)
        /**
         * Unlike the group above, these look at sources only; isSyncSource is what
         * MedmSync.isMedmSyncEnabled uses.
         */
        fun hasSyncSource(context: Context, syncDirectionName: String, dataSource: String) = isSyncDirectionEnabled(context, syncDirectionName, dataSource)
        fun isSyncedFrom(context: Context, syncDirectionName: String, dataSource: String) = isSyncDirectionEnabled(context, syncDirectionName, dataSource)
        fun isReadDirection(context: Context, syncDirectionName: String, dataSource: String) = isSyncDirectionEnabled(context, syncDirectionName, dataSource)

        // the entity is a destination of the direction
        fun hasSyncDestination(context: Context, syncDirectionName: String, dataDestination: String) = isDestinationEnabled(context, syncDirectionName, dataDestination)
        /**
         * Destinations only, matched through isDestinationEnabled.
         */
        fun isSyncDestination(context: Context, syncDirectionName: String, dataDestination: String) = isDestinationEnabled(context, syncDirectionName, dataDestination)
        fun isDestination(context: Context, syncDirectionName: String, dataDestination: String) = isDestinationEnabled(context, syncDirectionName, dataDestination)
        fun isSyncedTo(context: Context, syncDirectionName: String, dataDestination: String) = isDestinationEnabled(context, syncDirectionName, dataDestination)
        fun isSyncTargetSelected(context: Context, syncDirectionName: String, dataDestination: String) = isDestinationEnabled(context, syncDirectionName, dataDestination)
        fun isSyncDirectionMatching(context: Context, syncDirectionName: String, dataDestination: String) = isDestinationEnabled(context, syncDirectionName, dataDestination)
        fun isWriteDirection(context: Context, syncDirectionName: String, dataDestination: String) = isDestinationEnabled(context, syncDirectionName, dataDestination)

        // the entity is a source or a destination of any direction
        fun isSyncActive(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)
        /**
         * isSyncEnabled and isDirectionSet in this group take one name after the context, so they
         * overload the three-argument versions above rather than clash with them.
         */
        fun isAppUsed(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)
        fun isServiceEnabled(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)
        fun isAccountInUse(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)
        fun isServiceSelected(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)
        fun isSyncEnabled(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)
        fun isDirectionSet(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)
        fun isEnabled(context: Context, dataItem: String) = hasAnyDataItemSource(context, dataItem)

        // the entity is a source of any direction
        fun isSourceSelected(context: Context, dataItem: String) = isSourceForDataItem(context, dataItem)
        /**
         * Sources only, in any direction.
         */
        fun isSourceInUse(context: Context, dataItem: String) = isSourceForDataItem(context, dataItem)

        // the sources of the direction
        fun getSyncDirections(context: Context, syncDirectionName: String) = getSyncFroms(context, syncDirectionName)
        /**
         * These return the source entities of the direction, not direction names.
         */
        fun getSelectedOptions(context: Context, syncDirectionName: String) = getSyncFroms(context, syncDirectionName)
        fun getValues(context: Context, syncDirectionName: String) = getSyncFroms(context, syncDirectionName)

        fun saveSyncDirection(context: Context, syncDirection: String, sources: List<String>, destinations: List<String>) = saveSyncDirectionSettings(context, syncDirection, sources, destinations)
        /**
         * The sets become lists in their iteration order before the replace.
         */
        fun putDirection(context: Context, syncDirection: String, sources: Set<String>, destinations: Set<String>) = saveSyncDirectionSettings(context, syncDirection, sources.toList(), destinations.toList())
        /**
         * Both aliases remove the direction's links and switch off its toggle.
         */
        fun removeDirection(context: Context, syncDirectionName: String) = removeSyncDirection(context, syncDirectionName)
        fun clearSyncDirection(context: Context, syncDirectionName: String) = removeSyncDirection(context, syncDirectionName)
        /**
         * Forwards to copySyncDirectionSettings, so the new direction's current links are
         * overwritten.
         */
        fun setDefaultSyncDirection(context: Context, existingSyncDirection: String, newSyncDirection: String) = copySyncDirectionSettings(context, existingSyncDirection, newSyncDirection)

        // data type support of an entity
        fun enableActivityReadWrite(context: Context, entity: String) = updateActivityReadWriteSupport(context, entity)
        /**
         * Each of these sets one mode on one named row; a missing row is ignored, except by
         * enableHeartRateRead, which logs it.
         */
        fun enableActivityRead(context: Context, entity: String) = updateActivityReadSupport(context, entity)
        fun enableHeartRateRead(context: Context, entity: String) = updateHrReadSupport(context, entity)
        fun enableOsRead(context: Context, entity: String) = updateOsReadSupport(context, entity)
        fun enableNutritionRead(context: Context, entity: String) = updateNutritionReadOnlySupport(context, entity)
        fun enableRespirationRead(context: Context, entity: String) = updateRespirationReadSupport(context, entity)
        /**
         * Sets respiration to 2 on whichever entity is passed; the name does not restrict it to
         * health_connect. The same holds for enableHealthConnectTemperature.
         */
        fun enableHealthConnectRespiration(context: Context, entity: String) = updateRespirationWriteSupport(context, entity)
        fun enableTemperatureRead(context: Context, entity: String) = updateTemperatureReadSupport(context, entity)
        fun enableHealthConnectTemperature(context: Context, entity: String) = updateTemperatureWriteSupport(context, entity)
        /**
         * Fixed to intervals_icu, so it takes no entity.
         */
        fun enableIntervalsAccess(context: Context) = updateWaterAndNutritionSupport(context)

        /**
         * Seeds or completes the entities and then the directions, on the caller's thread, in the
         * order initialize keeps.
         */
        fun prepareSync(context: Context) {
            initializeDataEntities(context)
            initializeSyncDirections(context)
        }

        /**
         * The same synchronous run of both steps as prepareSync.
         */
        fun updateSyncDirections(context: Context) = prepareSync(context)
        /**
         * Runs only one of the two steps. Calling migrateLegacySettings first on a fresh install
         * would make this one skip the first-run seed.
         */
        fun updateSyncApps(context: Context) = initializeDataEntities(context)
        fun migrateLegacySettings(context: Context) = initializeSyncDirections(context)

        /**
         * Makes syncFrom a source of the direction. The direction keeps its other sources and its
         * destinations, less syncFrom; with no destinations it stays empty.
         */
        fun setSyncDirection(context: Context, syncDirectionName: String, syncFrom: String) {
            // Existing sources keep their order, and syncFrom is appended only when it is not
            // already there.
            val sources = getSyncFroms(context, syncDirectionName).map { it.entityName }.toMutableList()
            if (!sources.contains(syncFrom)) {
                sources.add(syncFrom)
            }
            // Example: sources [garmin] and destinations [health_connect, strava] with syncFrom
            // health_connect give sources [garmin, health_connect] and destinations [strava].
            val destinations = getSyncDestinations(context, syncDirectionName).map { it.entityName }.filter { it != syncFrom }
            saveSyncDirectionSettings(context, syncDirectionName, sources, destinations)
        }

        /**
         * Takes syncFrom out of the sources of every direction whose data type its entity row no
         * longer reads. A direction left without sources is cleared.
         */
        fun resetSyncSource(context: Context, syncFrom: String) {
            val database = HSDatabase.getDatabase(context)
            // With no row for the name there is nothing to check, so the method returns without
            // touching any link.
            val dataEntity = database.dataEntityDao().findByName(syncFrom) ?: return
            for (sourceRef in database.syncSourceDao().findByEntity(syncFrom)) {
                val syncDirectionName = sourceRef.syncDirectionType
                // Example: oura is a heart-rate source and its heart-rate mode is now 3 or 0, so
                // it is removed. If it was the only source, saving an empty source list clears the
                // direction's destinations as well.
                if (!hasReadSupport(dataEntity, syncDirectionName)) {
                    val sources = getSyncFroms(context, syncDirectionName).map { it.entityName }.filter { it != syncFrom }
                    val destinations = getSyncDestinations(context, syncDirectionName).map { it.entityName }
                    saveSyncDirectionSettings(context, syncDirectionName, sources, destinations)
                }
            }
        }

        /**
         * Removes the references to names that have no data entity row (no direction can use
         * them), and the directions that are left with one side only.
         */
        fun clearTokens(context: Context) {
            val database = HSDatabase.getDatabase(context)
            val dataEntityDao = database.dataEntityDao()
            // Collects names from both sides of every direction; distinct below handles each name
            // once.
            val names = database.syncSourceDao().listAll().map { it.entityName } + database.syncDestinationDao().listAll().map { it.entityName }
            for (name in names.distinct()) {
                // A name without a row is removed from all directions, with the same pruning
                // removeEntityFromAllSyncDirections always does.
                if (dataEntityDao.findByName(name) == null) {
                    removeEntityFromAllSyncDirections(context, name)
                }
            }
        }

        /**
         * Switches off the toggles of the data types the entity takes part in, then takes it out
         * of every direction; a direction left with one side only is cleared.
         */
        fun disconnect(context: Context, entity: String) {
            // Toggles are switched off first, because disableSyncPreferences finds the data types
            // through the links that the next call deletes.
            disableSyncPreferences(context, entity)
            removeEntityFromAllSyncDirections(context, entity)
        }

        /**
         * All eleven forwarders here do exactly what disconnect does.
         */
        fun disconnectService(context: Context, entity: String) = disconnect(context, entity)
        fun disconnectApp(context: Context, entity: String) = disconnect(context, entity)
        fun clearSettings(context: Context, entity: String) = disconnect(context, entity)
        fun removeSettings(context: Context, entity: String) = disconnect(context, entity)
        fun removeServiceConnection(context: Context, entity: String) = disconnect(context, entity)
        fun removeConnection(context: Context, entity: String) = disconnect(context, entity)
        fun deauthorizeApp(context: Context, entity: String) = disconnect(context, entity)
        fun deauthorizeService(context: Context, entity: String) = disconnect(context, entity)
        fun resetAccount(context: Context, entity: String) = disconnect(context, entity)
        fun removeSource(context: Context, entity: String) = disconnect(context, entity)
        fun clearSource(context: Context, entity: String) = disconnect(context, entity)
    }
}
