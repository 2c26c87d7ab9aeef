/*
 * Binds a DataEntity to an UPDATE OR ABORT that rewrites all fifteen columns of the row whose
 * entityName equals the entity's name. bind hands off to bindEntity, which fills SET parameters 1
 * to 15 in column order, then parameter 16 for the WHERE clause. The statement runs once per
 * entity through handleMultiple, so an entity whose name has no stored row changes nothing.
 */
package app.health.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class DataEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<DataEntity>() {
    /**
     * Parameters 1 and 16 both receive entityName. The first writes the key back with the same
     * value and the second selects the row, so an update through this adapter cannot rename a row.
     */
    protected fun bindEntity(statement: SQLiteStatement, entity: DataEntity) {
        statement.bindText(1, entity.entityName)
        // Null properties bind SQL NULL, so an update clears any stored mode whose field is null.
        // The update never touches only some columns.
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
        // This is the WHERE value. It must stay last because it fills the final ? in createQuery.
        statement.bindText(16, entity.entityName)
    }

    override fun createQuery(): String {
        // On a constraint violation, OR ABORT stops this statement, undoes its change and raises
        // the error. Inside the DAO's transaction, that exception then fails the whole batch.
        return "UPDATE OR ABORT `DataEntity` SET `entityName` = ?,`supportedStepMode` = ?,`supportedActivityMode` = ?,`supportedActivityHRMode` = ?,`supportedSleepHRMode` = ?,`supportedSleepMode` = ?,`supportedHeartRateMode` = ?,`supportedWeightMode` = ?,`supportedBloodPressureMode` = ?,`supportedBloodSugarMode` = ?,`supportedOxygenSaturationMode` = ?,`supportedWaterMode` = ?,`supportedNutritionMode` = ?,`supportedRespirationMode` = ?,`supportedTemperatureMode` = ? WHERE `entityName` = ?"
    }

    override fun bind(statement: SQLiteStatement, entity: DataEntity) {
        bindEntity(statement, entity)
    }
}
