/*
 * Room database holding one table of one-time product purchase states, reached through a single
 * lazily built instance per process.
 */
package nl.tornebex.healthsync.billing.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import billing.status.OneTimeProductPurchaseStatus
import billing.status.OneTimePurchaseDao

@Database(
    entities = [OneTimeProductPurchaseStatus::class],
    version = 1
)

abstract class OneTimePurchasesDatabase : RoomDatabase() {
    abstract fun getOneTimePurchaseDao(): OneTimePurchaseDao

    companion object {

        @Volatile
        private var instance: OneTimePurchasesDatabase? = null

        private val databaseName = "otps-db"

        private fun buildDatabase(context: Context) = Room.databaseBuilder(
            context,
            OneTimePurchasesDatabase::class.java, databaseName
        )
            .fallbackToDestructiveMigration()
            .build()

        fun getInstance(context: Context): OneTimePurchasesDatabase =
            instance ?: synchronized(this) {
                // The application context is kept so the singleton holds no activity.
                instance ?: buildDatabase(context.applicationContext).also { instance = it }
            }
    }
}
