/*
 * Turns a DataEntity into the parameters of an INSERT OR REPLACE into the DataEntity table. The
 * statement text comes from createQuery and is bound once per entity. bind hands off to
 * bindEntity, which fills the fifteen placeholders in column-list order: text for the name, and
 * for each mode either a 64-bit integer or NULL.
 */
package app.health.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DataEntityInsertAdapter : EntityInsertAdapter<DataEntity>() {
    /**
     * Parameter numbers start at 1 and follow the column order in createQuery, from entityName at
     * 1 and supportedStepMode at 2 through supportedTemperatureMode at 15. Adding a column needs a
     * new ? in the SQL and a new bind here with the next number.
     */
    protected fun bindEntity(statement: SQLiteStatement, entity: DataEntity) {
        statement.bindText(1, entity.entityName)
        // Each nullable Int is checked so that a Kotlin null becomes SQL NULL. Otherwise toLong
        // widens it, which is exact for every Int; for example, -3 binds as -3.
        if (entity.supportedStepMode == null) {
            statement.bindNull(2)
        } else {
            statement.bindLong(2, entity.supportedStepMode!!.toLong())
        }
        if (entity.supportedActivityMode == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, entity.supportedActivityMode!!.toLong())
        }
        if (entity.supportedActivityHRMode == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, entity.supportedActivityHRMode!!.toLong())
        }
        if (entity.supportedSleepHRMode == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, entity.supportedSleepHRMode!!.toLong())
        }
        if (entity.supportedSleepMode == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, entity.supportedSleepMode!!.toLong())
        }
        if (entity.supportedHeartRateMode == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, entity.supportedHeartRateMode!!.toLong())
        }
        if (entity.supportedWeightMode == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, entity.supportedWeightMode!!.toLong())
        }
        if (entity.supportedBloodPressureMode == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, entity.supportedBloodPressureMode!!.toLong())
        }
        if (entity.supportedBloodSugarMode == null) {
            statement.bindNull(10)
        } else {
            statement.bindLong(10, entity.supportedBloodSugarMode!!.toLong())
        }
        if (entity.supportedOxygenSaturationMode == null) {
            statement.bindNull(11)
        } else {
            statement.bindLong(11, entity.supportedOxygenSaturationMode!!.toLong())
        }
        if (entity.supportedWaterMode == null) {
            statement.bindNull(12)
        } else {
            statement.bindLong(12, entity.supportedWaterMode!!.toLong())
        }
        if (entity.supportedNutritionMode == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, entity.supportedNutritionMode!!.toLong())
        }
        if (entity.supportedRespirationMode == null) {
            statement.bindNull(14)
        } else {
            statement.bindLong(14, entity.supportedRespirationMode!!.toLong())
        }
        if (entity.supportedTemperatureMode == null) {
            statement.bindNull(15)
        } else {
            statement.bindLong(15, entity.supportedTemperatureMode!!.toLong())
        }
    }

    override fun createQuery(): String {
        // With REPLACE, a conflicting stored row is deleted and this one is inserted. The stored
        // row therefore takes all the new values, including NULL for every property left null.
        return "INSERT OR REPLACE INTO `DataEntity` (`entityName`,`supportedStepMode`,`supportedActivityMode`,`supportedActivityHRMode`,`supportedSleepHRMode`,`supportedSleepMode`,`supportedHeartRateMode`,`supportedWeightMode`,`supportedBloodPressureMode`,`supportedBloodSugarMode`,`supportedOxygenSaturationMode`,`supportedWaterMode`,`supportedNutritionMode`,`supportedRespirationMode`,`supportedTemperatureMode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    }

    override fun bind(statement: SQLiteStatement, entity: DataEntity) {
        bindEntity(statement, entity)
    }
}
