/*
 * Room database holding subscription status rows in its own file, reached through a single lazily
 * built instance per process.
 */
package nl.tornebex.healthsync.billing.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import billing.status.SubscriptionPurchaseDao
import billing.status.SubscriptionStatus

@Database(
    entities = [SubscriptionStatus::class],
    version = 1
)

abstract class SubscriptionPurchasesDatabase : RoomDatabase() {
    abstract fun getSubscriptionPurchaseDao(): SubscriptionPurchaseDao

    companion object {

        @Volatile
        private var instance: SubscriptionPurchasesDatabase? = null

        private val databaseName = "subscriptions-db"

        /**
         * A version change without a migration wipes the stored subscriptions.
         */
        private fun buildDatabase(context: Context) = Room.databaseBuilder(
            context,
            SubscriptionPurchasesDatabase::class.java, databaseName
        )
            .fallbackToDestructiveMigration()
            .build()

        /**
         * The volatile read skips the lock once the instance exists, the inner check stops two
         * threads that both saw null from building twice, and the application context keeps any
         * activity out of the singleton.
         */
        fun getInstance(context: Context): SubscriptionPurchasesDatabase =
            instance ?: synchronized(this) {
                instance ?: buildDatabase(context.applicationContext).also { instance = it }
            }
    }
}
