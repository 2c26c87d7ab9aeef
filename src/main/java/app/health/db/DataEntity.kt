/*
 * Holds an entity name plus fourteen nullable Int mode fields, each named after a kind of health
 * data and each allowed to be null. Every field is var, so instances are mutable, and data-class
 * equality compares all fifteen fields.
 */
package app.health.db

data class DataEntity(var entityName: String,
                      var supportedStepMode: Int?,
                      var supportedActivityMode: Int?,
                      var supportedActivityHRMode: Int?,
                      var supportedSleepHRMode: Int?,
                      var supportedSleepMode: Int?,
                      var supportedHeartRateMode: Int?,
                      var supportedWeightMode: Int?,
                      var supportedBloodPressureMode: Int?,
                      var supportedBloodSugarMode: Int?,
                      var supportedOxygenSaturationMode: Int?,
                      var supportedWaterMode: Int?,
                      var supportedNutritionMode: Int?,
                      var supportedRespirationMode: Int?,
                      var supportedTemperatureMode: Int?,)
