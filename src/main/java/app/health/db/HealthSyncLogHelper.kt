/*
 * Lays out and migrates the SQLite file HealthSyncLog.db through Android's SQLiteOpenHelper. The
 * helper calls onCreate for a file with no stored version and onUpgrade when the stored version is
 * below 25. It runs either one inside a single transaction that rolls back, leaving the version
 * unchanged, if any statement throws. onCreate builds thirteen tables at once: two log tables,
 * seven connection-settings tables (one per named service), three update tables guarded by
 * composite UNIQUE constraints, and a Strava uploads table. onUpgrade picks one if/else-if branch
 * by the old version and creates every table that version lacked, adding the encrypted column
 * where needed. A separate check afterwards patches the Garmin update table for versions 12
 * through 24. Every table and column name comes from private constants in the companion object.
 */
package app.health.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The file name is built as HealthSyncLog. plus DATABASE_NAME, giving HealthSyncLog.db, and the
 * null factory leaves cursor creation to the platform default. Constructing the helper touches no
 * file: SQLiteOpenHelper creates or upgrades the database only on the first getWritableDatabase or
 * getReadableDatabase call, so schema errors surface there rather than here. Changing the name
 * string would point the helper at a different, empty file, on which onCreate would run from
 * scratch.
 */
class HealthSyncLogHelper(
    context: Context,
) : SQLiteOpenHelper(context, "HealthSyncLog.$DATABASE_NAME", null, DATABASE_VERSION) {

    /**
     * Called only when the file reports version 0, meaning it did not exist yet. After it commits,
     * the version is set to 25 and onCreate never runs again for that file. Every statement is a
     * plain CREATE TABLE without IF NOT EXISTS, so it relies on an empty file; a name clash throws
     * and rolls back all thirteen tables together. The layouts here are the same ones that the
     * onUpgrade branches create for older files.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Declaring _id as INTEGER PRIMARY KEY makes it an alias of SQLite's rowid, so an insert
        // that leaves it out or null gets a fresh id, normally one above the current largest. time
        // and description carry no constraints, so nulls and repeated rows are accepted. No
        // onUpgrade branch creates or alters this table, so upgraded files depend on already
        // having it.
        db.execSQL(
            "CREATE TABLE $TB_MONITOR_LOG_DATA ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TIME INTEGER,"
                    + "$DESCRIPTION TEXT" + " )"
        )

        // Same layout as the monitor log, with an encrypted INTEGER column placed before time. On
        // a fresh file this column has no default, so an insert that omits it stores null. On
        // files upgraded from versions 2 through 22, the column comes from ALTER TABLE with
        // DEFAULT 0, so omitted values and pre-existing rows there read as 0.
        db.execSQL(
            "CREATE TABLE $TB_DAILY_LOG_DATA ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$ENCRYPTED INTEGER,"
                    + "$TIME INTEGER,"
                    + "$DESCRIPTION TEXT" + " )"
        )

        // token_end_time is INTEGER; code_verifier, token, refresh_token, scope and client_id are
        // TEXT. Apart from the primary key there is no constraint, so the schema itself places no
        // limit on how many rows this table holds. The Withings settings table below uses exactly
        // this column list.
        db.execSQL(
            "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$CODE_VERIFIER TEXT,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$SCOPE TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
        )
        // UNIQUE (data_type, url) lets one url appear under several data types but rejects a
        // second row with the same pair. For example, inserting ('A', 'x') twice fails on the
        // second insert with a constraint error, unless the insert asks for a conflict strategy
        // such as IGNORE or REPLACE. SQLite treats nulls as distinct inside UNIQUE, so rows whose
        // url is null never collide with each other.
        db.execSQL(
            "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$DATA_TYPE TEXT,"
                    + "$URL TEXT,"
                    + "$FILE_TYPE TEXT,"
                    + "$ACTIVITY_NAME TEXT,"
                    + "UNIQUE ($DATA_TYPE,$URL)" + " )"
        )
        // Identical column set to the Fitbit settings table, including code_verifier and scope.
        // The Suunto settings table below drops code_verifier, and the Oura, InBody and Strava
        // settings tables drop scope as well.
        db.execSQL(
            "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$CODE_VERIFIER TEXT,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$SCOPE TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
        )
        // Unlike the Garmin and Suunto update tables, data_type is INTEGER here, and both dates
        // are INTEGER too. UNIQUE (data_type, start_date) allows one row per data type and start
        // date whatever its end_date. Inserting (1, 100, 200) and then (1, 100, 300) fails on the
        // second row, while (2, 100, 300) is accepted.
        db.execSQL(
            "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$DATA_TYPE INTEGER,"
                    + "$START_DATE INTEGER,"
                    + "$END_DATE INTEGER,"
                    + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
        )

        // Keeps scope and client_id but has no code_verifier column, so an insert that names
        // code_verifier on this table fails with a no-such-column error instead of being stored.
        db.execSQL(
            "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$SCOPE TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
        )

        // Both constrained columns are TEXT, so the pair must be unique as whole strings. SQLite
        // compares them with the default BINARY collation, which means ('t', 'Abc') and ('t',
        // 'abc') count as different and both rows are kept.
        db.execSQL(
            "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$DATA_TYPE TEXT,"
                    + "$MESSAGE TEXT,"
                    + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
        )

        // After _id come token_end_time, token, refresh_token and client_id, with no scope or
        // code_verifier column. The InBody and Strava settings tables below repeat exactly this
        // layout.
        db.execSQL(
            "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
        )

        // Same five columns as the Oura settings table. With no constraint beyond the primary key,
        // a repeated insert adds another row rather than replacing the existing one.
        db.execSQL(
            "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
        )

        // Same layout as the Oura and InBody tables. SQLite does not reject mismatched types: a
        // whole number written to token_end_time is stored as an integer, while text that does not
        // look like a number stays text under the column's INTEGER affinity.
        db.execSQL(
            "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
        )

        // activity_id is TEXT while both times are INTEGER. No UNIQUE constraint covers
        // activity_id, so the table itself does not prevent the same id from being recorded more
        // than once.
        db.execSQL(
            "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
        )

        // The smallest settings layout: token_end_time, token and refresh_token only. There is no
        // client_id column, unlike the other six settings tables.
        db.execSQL(
            "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
        )
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is below DATABASE_VERSION, so
     * oldVersion runs from 1 to 24 and newVersion, which is never read, is 25. The if/else-if
     * chain runs at most one branch. Each branch goes straight to the current schema instead of
     * stepping through intermediate versions, so it creates every table missing at that version.
     * The Garmin check after the chain then runs on its own. Any exception aborts the surrounding
     * transaction, so the file stays at its old version and the whole upgrade is retried on the
     * next open.
     */
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
        // Version 1 is the only branch that creates DailyLogData, and it creates the table with
        // encrypted already present, so it skips the ALTER TABLE that versions 2 to 22 run. It
        // creates twelve tables. MonitorLogData is not among them, so a version 1 file is taken to
        // have it already.
        if (oldVersion == 1) {
            // Because this table is created fresh here, encrypted has no default, as in onCreate.
            // Running the later ALTER on this file as well would fail with a duplicate column
            // error and undo the branch.
            db.execSQL(
                "CREATE TABLE $TB_DAILY_LOG_DATA ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$ENCRYPTED INTEGER,"
                        + "$TIME INTEGER,"
                        + "$DESCRIPTION TEXT" + " )"
            )
            // From here on the statements match onCreate table for table. If a layout in onCreate
            // changes, every branch that creates the same table needs the same change, or upgraded
            // files and fresh files will end up with different columns.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            // Created with file_type and activity_name already in place. The Garmin block after
            // the chain is therefore limited to versions above 11, because adding those columns
            // again here would throw and roll back the upgrade.
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            // Versions 1 through 21 each create this table, and from version 22 upward no branch
            // does, so a file at 22 or later is taken to hold it already.
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
        } else if (oldVersion == 2) {
            // A version 2 file already has DailyLogData but without the encrypted column. This
            // branch creates the eleven tables from Fitbit settings to Virtua settings and ends
            // with ALTER TABLE. The branches for versions 3 through 10 run these same twelve
            // statements.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                ("CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )")
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            // DEFAULT 0 applies to every existing row, so a DailyLogData row written at version 2
            // reads encrypted = 0 after this runs, and later inserts that omit the column get 0 as
            // well. ADD COLUMN appends, so encrypted ends up after description here rather than
            // before time as in onCreate.
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 3) {
            // Same statements as the version 2 branch, so files at versions 2 and 3 end in the
            // same state.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            // This ALTER assumes DailyLogData still lacks encrypted at version 3; if the column
            // already existed, SQLite would report a duplicate column and the transaction would
            // roll back every CREATE above it.
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 4 || oldVersion == 5) {
            // Versions 4 and 5 share one branch through the || in its condition, and its
            // statements are again those of the version 2 branch.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 6) {
            // Version 6 gets the same work as version 2. Like every branch from 2 to 22, it
            // assumes MonitorLogData and DailyLogData exist and that DailyLogData has no encrypted
            // column yet; otherwise its final ALTER throws.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 7) {
            // Version 7 again needs all eleven tables from Fitbit settings onward. Fitbit settings
            // is created by the branches for versions 1 through 10 and by none after, so a file at
            // 11 or above is taken to hold it.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 8) {
            // Version 8, same statements. CREATE TABLE here has no IF NOT EXISTS, so if a file at
            // version 8 already held one of these tables, this branch would throw and the
            // transaction would leave the file at version 8.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 9) {
            // Version 9 runs the same eleven CREATE statements and the single ALTER as versions 2
            // through 8.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 10) {
            // Version 10 is the last branch that creates Fitbit settings. The version 11 branch
            // below runs these same statements minus that one table.
            db.execSQL(
                "CREATE TABLE $TB_FITBIT_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 11) {
            // A version 11 file already has Fitbit settings, so this branch creates ten tables,
            // starting with the Garmin update table in its full form with file_type and
            // activity_name. The Garmin block's oldVersion > 11 test keeps those two columns from
            // being added a second time, which would throw.
            db.execSQL(
                "CREATE TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$URL TEXT,"
                        + "$FILE_TYPE TEXT,"
                        + "$ACTIVITY_NAME TEXT,"
                        + "UNIQUE ($DATA_TYPE,$URL)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 12) {
            // From version 12 on, the Garmin update table already exists, so it is not created
            // here; the block after the chain adds its two missing columns instead. This branch
            // creates the nine tables from Withings settings to Virtua settings, then adds
            // encrypted.
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$CODE_VERIFIER TEXT,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 13) {
            // Version 13 already has Withings settings but not the Withings update table. This
            // branch creates eight tables, then adds the encrypted column, and the Garmin columns
            // follow after the chain.
            db.execSQL(
                "CREATE TABLE $TB_WITHINGS_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE INTEGER,"
                        + "$START_DATE INTEGER,"
                        + "$END_DATE INTEGER,"
                        + "UNIQUE ($DATA_TYPE,$START_DATE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 14) {
            // Version 14 starts at Suunto settings: seven CREATE statements, the encrypted ALTER,
            // and then the Garmin columns from the block after the chain.
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$SCOPE TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 15) {
            // Version 15 already holds Suunto settings but not the Suunto update table, so this
            // branch creates six tables.
            db.execSQL(
                "CREATE TABLE $TB_SUUNTO_UPDATES_TO_BE_PROCESSED ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$DATA_TYPE TEXT,"
                        + "$MESSAGE TEXT,"
                        + "UNIQUE ($DATA_TYPE,$MESSAGE)" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 16) {
            // Version 16 needs the five tables from Oura settings onward.
            db.execSQL(
                "CREATE TABLE $TB_OURA_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 17) {
            // Version 17 starts at InBody settings: four tables plus the encrypted column.
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 18) {
            // Version 18 runs the same four CREATE statements as version 17, so InBody settings is
            // still taken to be absent at 18. If it existed, the first statement would throw and
            // nothing in this branch would be kept.
            db.execSQL(
                "CREATE TABLE $TB_INBODY_CONNECTION_SETTINGS ("
                        + "$KEY_ID INTEGER PRIMARY KEY,"
                        + "$TOKEN_END_TIME INTEGER,"
                        + "$TOKEN TEXT,"
                        + "$REFRESH_TOKEN TEXT,"
                        + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 19) {
            // Version 19 already holds InBody settings and still needs Strava settings, Strava
            // uploads and Virtua settings.
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT,"
                    + "$CLIENT_ID TEXT" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 20) {
            // Version 20 already has Strava settings; only Strava uploads and Virtua settings
            // remain to be created.
            db.execSQL(
                "CREATE TABLE $TB_STRAVA_UPLOADS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$STRAVA_ACTIVITY_ID TEXT,"
                    + "$STRAVA_ACTIVITY_START_TIME INTEGER,"
                    + "$STRAVA_ACTIVITY_UPLOAD_TIME INTEGER" + " )"
            )
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 21) {
            // Version 21 lacks only Virtua settings among the tables, plus the encrypted column on
            // DailyLogData.
            db.execSQL(
                "CREATE TABLE $TB_VIRTUA_CONNECTION_SETTINGS ("
                    + "$KEY_ID INTEGER PRIMARY KEY,"
                    + "$TOKEN_END_TIME INTEGER,"
                    + "$TOKEN TEXT,"
                    + "$REFRESH_TOKEN TEXT" + " )"
            )
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion == 22) {
            // A version 22 file has every table, so the only change is the encrypted column, and
            // every existing DailyLogData row reads 0 afterwards. This is the last branch that
            // adds the column, so files at 23 and 24 are taken to have it.
            db.execSQL(
                "ALTER TABLE $TB_DAILY_LOG_DATA"
                        + " ADD COLUMN $ENCRYPTED INTEGER DEFAULT 0"
            )
        } else if (oldVersion <= 23) {
            // Versions 1 through 22 are all caught above, and SQLiteOpenHelper never passes 0, so
            // only oldVersion 23 reaches this branch; version 24 matches no branch and goes
            // straight to the Garmin check. These tables are never created by onCreate and no
            // constant names them. IF EXISTS turns each DROP into a no-op when the table is
            // missing, so a file that never had one still upgrades without error. Any rows in the
            // dropped tables are discarded.
            db.execSQL("DROP TABLE IF EXISTS SHealthSleepLogData")
            db.execSQL("DROP TABLE IF EXISTS SHealthExerciseLogData")
            db.execSQL("DROP TABLE IF EXISTS SHealthBodyFatLogData")
            db.execSQL("DROP TABLE IF EXISTS SHealthBodyFatLogData")
            db.execSQL("DROP TABLE IF EXISTS GoogleFitSleepLogData")
            db.execSQL("DROP TABLE IF EXISTS GoogleFitActivityLogData")
            db.execSQL("DROP TABLE IF EXISTS SHealthStepsLogData")
            db.execSQL("DROP TABLE IF EXISTS GoogleFitStepsLogData")
            db.execSQL("DROP TABLE IF EXISTS GoogleFitWeightLogData")
            db.execSQL("DROP TABLE IF EXISTS GoogleFitNutritionLogData")
            db.execSQL("DROP TABLE IF EXISTS GoogleFitBodyFatLogData")
            db.execSQL("DROP TABLE IF EXISTS SHealthWeightLogData")
        }
        // Runs after, and apart from, the chain, for oldVersion 12 through 24. Two traces:
        // oldVersion 12 takes its branch, which skips the Garmin table, then passes both tests
        // here and gains the two columns. oldVersion 11 creates the Garmin table in full and fails
        // oldVersion > 11, so nothing is added twice. No default is given, so existing Garmin rows
        // read null in both new columns.
        if (oldVersion <= 24 && oldVersion > 11) {
            // Garmin tables from these versions were created without the file type and activity name columns
            db.execSQL(
                "ALTER TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED"
                        + " ADD COLUMN $FILE_TYPE "
                        + TEXT_TYPE
            )
            // SQLite's ALTER TABLE adds one column per statement, hence two calls. With the
            // constants as they stand, the text is ALTER TABLE GarminUpdatesToBeProcessed ADD
            // COLUMN activity_name  TEXT, with two spaces before TEXT, which SQLite accepts.
            // Because both columns are appended, an upgraded Garmin table ends with file_type then
            // activity_name, the same order as in onCreate.
            db.execSQL(
                "ALTER TABLE $TB_GARMIN_UPDATES_TO_BE_PROCESSED"
                        + " ADD COLUMN $ACTIVITY_NAME "
                        + TEXT_TYPE
            )
        }
    }

    /**
     * After a create or upgrade, SQLiteOpenHelper stores DATABASE_VERSION as the file's version.
     * If it were raised, a file at 25 would reach onUpgrade with oldVersion 25, which matches no
     * branch and fails the Garmin test, so nothing would change for it. Setting it below a file's
     * stored version routes the open to onDowngrade, whose default throws. The names here are
     * private consts, inlined into the SQL strings, and only onCreate and onUpgrade use them.
     */
    companion object {

        // If you change the version number you must provide an upgrade method for onUpgrade().
        private const val DATABASE_VERSION = 25

        // Database Name
        private const val DATABASE_NAME = "db"

        // Table names
        private const val TB_MONITOR_LOG_DATA = "MonitorLogData"
        /**
         * Used by onCreate, by the version 1 branch as a CREATE, and by branches 2 through 22 as
         * the target of ALTER TABLE. Renaming it would make those ALTERs fail with no such table
         * on upgraded files, which still carry the old name.
         */
        private const val TB_DAILY_LOG_DATA = "DailyLogData"
        /**
         * Created by onCreate and by the branches for versions 1 through 10 only.
         */
        private const val TB_FITBIT_CONNECTION_SETTINGS = "FitbitConnectionSettings"
        /**
         * Referenced in onCreate, in the CREATE statements of branches 1 through 11, and in both
         * ALTERs of the block for versions 12 through 24.
         */
        private const val TB_GARMIN_UPDATES_TO_BE_PROCESSED = "GarminUpdatesToBeProcessed"
        /**
         * Created by onCreate and by branches 1 through 12.
         */
        private const val TB_WITHINGS_CONNECTION_SETTINGS = "WithingsConnectionSettings"
        /**
         * Created by onCreate and by branches 1 through 13.
         */
        private const val TB_WITHINGS_UPDATES_TO_BE_PROCESSED = "WithingsUpdatesToBeProcessed"
        /**
         * Created by onCreate and by branches 1 through 14.
         */
        private const val TB_SUUNTO_CONNECTION_SETTINGS = "SuuntoConnectionSettings"
        /**
         * Created by onCreate and by branches 1 through 15.
         */
        private const val TB_SUUNTO_UPDATES_TO_BE_PROCESSED = "SuuntoUpdatesToBeProcessed"
        /**
         * Created by onCreate and by branches 1 through 16.
         */
        private const val TB_OURA_CONNECTION_SETTINGS = "OuraConnectionSettings"
        /**
         * Created by onCreate and by branches 1 through 18, since versions 17 and 18 both create
         * it.
         */
        private const val TB_INBODY_CONNECTION_SETTINGS = "InBodyConnectionSettings"
        /**
         * Created by onCreate and by branches 1 through 19.
         */
        private const val TB_STRAVA_CONNECTION_SETTINGS = "StravaConnectionSettings"
        /**
         * Created by onCreate and by branches 1 through 20.
         */
        private const val TB_STRAVA_UPLOADS = "StravaUploads"
        /**
         * Created by onCreate and by branches 1 through 21.
         */
        private const val TB_VIRTUA_CONNECTION_SETTINGS = "VirtuaConnectionSettings"

        // Column names
        private const val KEY_ID = "_id"
        /**
         * Shared by MonitorLogData and DailyLogData, declared INTEGER in both.
         */
        private const val TIME = "time"
        private const val DESCRIPTION = "description"
        /**
         * The only column onUpgrade adds to DailyLogData. It sits before time in fresh tables but
         * last in altered ones, because ADD COLUMN appends, so reading columns by position rather
         * than by name would see different orders on the two kinds of file.
         */
        private const val ENCRYPTED = "encrypted"
        /**
         * Declared INTEGER in all seven settings tables, and the one column besides _id that every
         * settings table has.
         */
        private const val TOKEN_END_TIME = "token_end_time"
        /**
         * Present only in the Fitbit and Withings settings tables.
         */
        private const val CODE_VERIFIER = "code_verifier"
        private const val TOKEN = "token"
        private const val REFRESH_TOKEN = "refresh_token"
        /**
         * Present only in the Fitbit, Withings and Suunto settings tables.
         */
        private const val SCOPE = "scope"
        /**
         * Present in every settings table except Virtua settings.
         */
        private const val CLIENT_ID = "client_id"
        /**
         * TEXT in the Garmin and Suunto update tables but INTEGER in the Withings one. Under
         * SQLite's type affinity, the text '5' written to the Withings column is stored as the
         * integer 5, while the number 5 written to the other two is stored as the text '5'.
         */
        private const val DATA_TYPE = "data_type"
        /**
         * One half of the Garmin UNIQUE pair, next to data_type.
         */
        private const val URL = "url"
        /**
         * Follows url in both fresh and altered Garmin tables, because ADD COLUMN appends and
         * file_type and activity_name are also the last two columns of the fresh layout.
         */
        private const val FILE_TYPE = "file_type"
        private const val ACTIVITY_NAME = "activity_name"
        /**
         * One half of the Withings UNIQUE pair. END_DATE is not part of the constraint, so two
         * rows that differ only in end date still collide.
         */
        private const val START_DATE = "start_date"
        private const val END_DATE = "end_date"
        /**
         * One half of the Suunto UNIQUE pair, so the whole message text takes part in the
         * duplicate check, compared byte for byte under the default collation.
         */
        private const val MESSAGE = "message"
        /**
         * The constant carries a STRAVA_ prefix but the column is plain activity_id, and only the
         * Strava uploads table uses it, as do the two time constants below.
         */
        private const val STRAVA_ACTIVITY_ID = "activity_id"
        private const val STRAVA_ACTIVITY_START_TIME = "activity_start_time"
        private const val STRAVA_ACTIVITY_UPLOAD_TIME = "activity_upload_time"

        // Column type appended after a column name and its trailing space
        private const val TEXT_TYPE = " TEXT"

    }
}
