/*
 * Checks HealthSyncApp, the Application the manifest names, under Robolectric. The tests confirm
 * that it is the running application, that its onCreate applies the always-dark-mode preference to
 * AppCompat's default night mode, and that without a billing store every purchase state reads as
 * unpaid.
 */
package nl.tornebex.healthsync

import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.preference.PreferenceManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthSyncAppTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetNightMode() {
        // Night mode is a process-wide static, so it is put back after each test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun appStartsThroughTheManifest() {
        assertTrue(app is HealthSyncApp)
        assertNotEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun alwaysDarkModeTurnsNightModeOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_always_dark_mode_key), true).commit()
        (app as HealthSyncApp).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun purchaseStatusReadsUnpaidWhenBillingCannotConnect() {
        val healthSyncApp = app as HealthSyncApp
        val billing = healthSyncApp.settingsStore
        val repository = healthSyncApp.billingManager
        // No store here: the billing library answers BILLING_UNAVAILABLE.
        billing.startBillingClient()
        shadowOf(Looper.getMainLooper()).idle()
        // The billing result arrives off the main thread, so the test sleeps and then idles the
        // looper again to deliver what was posted meanwhile.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(billing.subsState.value.isEmpty())
        assertTrue(billing.otpState.value.isEmpty())
        runBlocking {
            assertFalse(repository.purchasesFlow.first())
            assertFalse(repository.oneTimePurchasesFlow.first())
            val unlimited = MainActivity.dataStore(app).data.first()[booleanPreferencesKey(app.getString(R.string.unlimited_usage))]
            // A missing key counts as false, like a stored false.
            assertFalse(unlimited ?: false)
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.unlimited_usage), false))
    }
}
