/*
 * Application subclass that applies a stored always-dark-mode preference at startup and hands out
 * billing objects from Companion getInstance accessors. The purchase status repository is
 * assembled from the DAOs of the subscription and one-time purchase databases, and
 * getBillingManager combines it with the billing client lifecycle returned by getSettingsStore.
 */
package nl.tornebex.healthsync;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import billing.BillingClientLifecycle;
import billing.PurchaseRepository;
import billing.status.PurchaseStatusRepository;

import nl.tornebex.healthsync.billing.data.OneTimePurchasesDatabase;
import nl.tornebex.healthsync.billing.data.SubscriptionPurchasesDatabase;

@SuppressWarnings({"deprecation", "all"})
public final class HealthSyncApp extends Application {
    // Each call asks the Companion for a repository, passing both DAOs; the two databases are
    // looked up with this Application as context.
    private final PurchaseStatusRepository createPurchaseRepository() {
        PurchaseStatusRepository.Companion companion = PurchaseStatusRepository.Companion;
        return companion.getInstance(getSubscriptionPurchasesDatabase().getSubscriptionPurchaseDao(), getOneTimePurchasesDatabase().getOneTimePurchaseDao());
    }

    private final OneTimePurchasesDatabase getOneTimePurchasesDatabase() {
        return OneTimePurchasesDatabase.Companion.getInstance(this);
    }

    private final SubscriptionPurchasesDatabase getSubscriptionPurchasesDatabase() {
        return SubscriptionPurchasesDatabase.Companion.getInstance(this);
    }

    public final BillingClientLifecycle getSettingsStore() {
        BillingClientLifecycle.Companion companion = BillingClientLifecycle.Companion;
        return companion.getInstance(this);
    }

    public final PurchaseRepository getBillingManager() {
        // The third argument, the coroutine scope, takes its default.
        return PurchaseRepository.Companion.getInstance(createPurchaseRepository(), getSettingsStore());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A preference that was never saved reads as false.
        boolean alwaysDarkMode = sharedPreferences.getBoolean(getString(R.string.pref_always_dark_mode_key), false);

        if (alwaysDarkMode) {
            // Mode 2 is AppCompatDelegate.MODE_NIGHT_YES; when the preference is false nothing is
            // set, so the library's default night mode stays in effect.
            AppCompatDelegate.setDefaultNightMode(2);
        }
    }
}
