package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val savedZone = TimeZone.getDefault()
    private val amsterdam = ZoneId.of("Europe/Amsterdam")

    @Before
    fun setZone() {
        TimeZone.setDefault(TimeZone.getTimeZone(amsterdam))
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(savedZone)
    }

    private fun at(text: String) = ZonedDateTime.of(java.time.LocalDateTime.parse(text), amsterdam).toInstant().toEpochMilli()

    @Test
    fun dayBoundariesFollowLocalMidnightAcrossDaylightSaving() {
        // 31 March 2024 has 23 hours in Amsterdam, 27 October 2024 has 25.
        val spring = at("2024-03-31T12:00")
        assertEquals(at("2024-03-31T00:00"), Utilities.startOfDay(spring))
        assertEquals(at("2024-04-01T00:00"), Utilities.endOfDay(spring))
        assertEquals(23 * 3600_000L, Utilities.endOfDay(spring) - Utilities.startOfDay(spring))
        val autumn = at("2024-10-27T23:30")
        assertEquals(25 * 3600_000L, Utilities.getDayEnd(autumn) - Utilities.getDayStart(autumn))
        // stepping day by day lands on midnights on both sides of the change
        assertEquals(at("2024-03-31T00:00"), Utilities.nextDay(at("2024-03-30T00:00")))
        assertEquals(at("2024-04-01T00:00"), Utilities.getNextDay(at("2024-03-31T00:00")))
        // the week starts on Monday, the previous month on its first day
        assertEquals(at("2024-03-25T00:00"), Utilities.startOfWeek(spring))
        assertEquals(at("2024-03-01T00:00"), Utilities.startOfMonth(spring))
        assertEquals(at("2024-02-01T00:00"), Utilities.startOfPreviousMonth(at("2024-03-01T00:00")))
        assertTrue(Utilities.isSameDay(at("2024-03-31T00:30"), at("2024-03-31T23:30")))
        // a period is due from its first day: the day of the week start, not the day after
        assertTrue(Utilities.isDue(at("2024-03-25T00:00"), at("2024-03-25T18:00")))
        assertFalse(Utilities.isDue(at("2024-03-25T00:00"), at("2024-03-26T01:00")))
    }

    @Test
    fun theLogKeepsTimeStampedLinesAndDropsOldOnes() {
        Utilities.writeLog(context, "first line")
        Utilities.logWarning(context, false, "left out")
        Utilities.initLogEncryption(context)
        Utilities.logDebug(context, "second line")
        // a line from ten days ago is kept in the table until the log is prepared for sending
        val db = Utilities.getDatabaseHelper(context).writableDatabase
        val old = android.content.ContentValues()
        old.put("time", Utilities.daysAgo(10))
        old.put("encrypted", 0)
        old.put("description", "old line")
        db.insert("DailyLogData", null, old)
        Utilities.prepareSyncLog(context)

        val log = Utilities.getLogHeader(context)
        assertTrue(log.indexOf("first line") in 0 until log.indexOf("second line"))
        assertFalse(log.contains("left out"))
        assertFalse(log.contains("old line"))
        assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: second line").containsMatchIn(log))
        // after encryption is set up the stored text is not the plain line
        db.rawQuery("SELECT description FROM DailyLogData WHERE encrypted = 1", null).use {
            assertTrue(it.moveToFirst())
            assertFalse(it.getString(0).contains("second line"))
        }
        db.rawQuery("SELECT COUNT(*) FROM DailyLogData WHERE description = ?", arrayOf("old line")).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.log_encryption_initialized), false))
    }

    @Test
    fun preferenceDefaults() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        assertEquals(60, Utilities.getSyncIntervalMinutes(context))
        assertEquals(2 * 60 * 60_000L, Utilities.getMaxAge(context))
        prefs.edit().putString(context.getString(R.string.pref_sync_frequency_key), "15").commit()
        assertEquals(15 * 60_000L, Utilities.getSyncInterval(context))
        assertTrue(Utilities.isAutomaticSyncEnabled(context))

        // short day sleep is synced until the setting leaves it out; a night always is
        val nap = at("2024-05-01T13:00") to at("2024-05-01T14:00")
        val night = at("2024-05-01T23:00") to at("2024-05-02T07:00")
        assertTrue(Utilities.shouldSyncSleep(context, nap.first, nap.second))
        prefs.edit().putString(context.getString(R.string.pref_short_sleep_periods_key), "2").commit()
        assertFalse(Utilities.isSyncEnabledForPeriod(context, nap.first, nap.second))
        assertTrue(Utilities.isValidPeriod(context, night.first, night.second))

        // the activity filter: walks under the default three minutes are left out
        assertTrue(Utilities.isActivityExcluded(context, Sport.WALKING, SubSport.GENERIC, 2 * 60_000L, 0f, true))
        assertFalse(Utilities.isActivityExcluded(context, Sport.WALKING, SubSport.GENERIC, 10 * 60_000L, 0f, true))

        // the secure store is one store under all its names
        Utilities.getTokenPreferences(context).edit().putString("k", "v").commit()
        assertEquals("v", Utilities.getEncryptedPreferences(context).getString("k", null))
    }

    @Test
    fun liveDataBlobsRoundTrip() {
        val sample = LiveData(1000L, 120f)
        sample.speed = 2.5f
        val back = Utilities.decodeLiveData(context, Utilities.liveDataBlob(listOf(sample)))
        assertEquals(1, back.size)
        assertEquals(1000L, back[0].start_time)
        assertEquals(120f, back[0].heart_rate)
        assertEquals(2.5f, back[0].speed)
    }
}
